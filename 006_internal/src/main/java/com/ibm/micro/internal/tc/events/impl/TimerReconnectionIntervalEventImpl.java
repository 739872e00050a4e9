/*
 * Immutable record of the configured reconnection interval, in minutes, stored as given with no
 * range check and returned unchanged.
 */
package com.ibm.micro.internal.tc.events.impl;

import com.ibm.micro.internal.tc.events.TimerReconnectionIntervalEvent;

/**
 * Holds the values of a {@link TimerReconnectionIntervalEvent}.
 */
public class TimerReconnectionIntervalEventImpl implements TimerReconnectionIntervalEvent {

    private final int reconnectionInterval;

    public TimerReconnectionIntervalEventImpl(int reconnectionInterval) {
        this.reconnectionInterval = reconnectionInterval;
    }

    public int getReconnectionInterval() {
        return reconnectionInterval;
    }
}
