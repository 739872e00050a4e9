/*
 * Immutable snapshot sent to listeners: whether to transmit, the retry interval in seconds and the
 * retry duration in minutes, all fixed at construction.
 */
package com.ibm.micro.internal.tc.events.impl;

import com.ibm.micro.internal.tc.events.TransmissionStateEvent;

/**
 * Holds the values of a {@link TransmissionStateEvent}.
 */
public class TransmissionStateEventImpl implements TransmissionStateEvent {

    private final boolean transmit;

    private final int retryInterval;

    private final int retryDuration;

    /**
     * Values are stored as given, so a retry duration of -2 passes through unchanged to listeners.
     */
    public TransmissionStateEventImpl(boolean transmit, int retryInterval, int retryDuration) {
        this.transmit = transmit;
        this.retryInterval = retryInterval;
        this.retryDuration = retryDuration;
    }

    public boolean isTransmit() {
        return transmit;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public int getRetryDuration() {
        return retryDuration;
    }
}
