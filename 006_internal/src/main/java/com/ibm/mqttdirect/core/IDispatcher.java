package com.ibm.mqttdirect.core;

/**
 * Queues packets and hands them, in order, to their handlers on a thread of its own.
 */
public interface IDispatcher {

    void startDispatcher() throws MqttDirectException;

    /**
     * Ends the dispatcher once the packets already queued have been handled.
     */
    void stopDispatcher() throws MqttDirectException;

    /** Queues a call of handler.handleReceive(source, packet). */
    void dispatchReceive(IProtocolHandler handler, IProtocolHandler source, Packet packet);

    /** Queues a call of handler.handleSend(source, packet). */
    void dispatchSend(IProtocolHandler handler, IProtocolHandler source, Packet packet);
}
