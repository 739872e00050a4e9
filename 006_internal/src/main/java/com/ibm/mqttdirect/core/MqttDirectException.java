package com.ibm.mqttdirect.core;

/**
 * A failure in the dispatching layer: a dispatcher that cannot start or stop, or a handler that
 * fails on a dispatched packet.
 */
public class MqttDirectException extends Exception {

    public MqttDirectException(String message) {
        super(message);
    }

    public MqttDirectException(String message, Throwable cause) {
        super(message, cause);
    }
}
