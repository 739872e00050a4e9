/*
 * Immutable record of the configured connection duration, in seconds, carried by the expiring
 * timer. The value is stored as given with no range check and returned unchanged.
 */
package com.ibm.micro.internal.tc.events.impl;

import com.ibm.micro.internal.tc.events.TimerConnectionDurationOverEvent;

/**
 * Holds the values of a {@link TimerConnectionDurationOverEvent}.
 */
public class TimerConnectionDurationOverEventImpl implements TimerConnectionDurationOverEvent {

    private final int connectionDurationOver;

    public TimerConnectionDurationOverEventImpl(int connectionDurationOver) {
        this.connectionDurationOver = connectionDurationOver;
    }

    public int getConnectionDurationOver() {
        return connectionDurationOver;
    }
}
