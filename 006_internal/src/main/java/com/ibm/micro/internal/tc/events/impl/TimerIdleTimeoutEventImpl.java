/*
 * Immutable record of the configured idle timeout, in seconds, stored as given and returned
 * unchanged.
 */
package com.ibm.micro.internal.tc.events.impl;

import com.ibm.micro.internal.tc.events.TimerIdleTimeoutEvent;

/**
 * Holds the values of a {@link TimerIdleTimeoutEvent}.
 */
public class TimerIdleTimeoutEventImpl implements TimerIdleTimeoutEvent {

    private final int idleTimeout;

    public TimerIdleTimeoutEventImpl(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }
}
