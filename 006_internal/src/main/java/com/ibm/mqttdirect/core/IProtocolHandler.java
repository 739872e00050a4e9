package com.ibm.mqttdirect.core;

/**
 * Receives the packets a dispatcher delivers on its own thread.
 */
public interface IProtocolHandler {

    /** Handles a packet dispatched with dispatchReceive. */
    void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException;

    /** Handles a packet dispatched with dispatchSend. */
    void handleSend(IProtocolHandler source, Packet packet) throws MqttDirectException;

    void handleTimeOut(long time, int timerID, Object completionToken) throws MqttDirectException;

    /** Told when handleReceive failed; the receive side of this handler should stop. */
    void shutdownReceive(IProtocolHandler source, Throwable ex);

    /** Told when handleSend failed; the send side of this handler should stop. */
    void shutdownSend(IProtocolHandler source, Throwable ex);

    String getName();
}
