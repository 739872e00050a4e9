package com.ibm.mqttdirect.core;

/**
 * A unit of work passed through a dispatcher. The completion token is whatever object the sender
 * wants the handler to get back.
 */
public class Packet {

    private Object completionToken;

    public void setCompletionToken(Object completionToken) {
        this.completionToken = completionToken;
    }

    public Object getCompletionToken() {
        return completionToken;
    }
}
