/*
 * Immutable record of the calendar start time that was reached: day of week, hour and minute, each
 * fixed at construction and returned by its own getter.
 */
package com.ibm.micro.internal.tc.events.impl;

import com.ibm.micro.internal.tc.events.TimerConnectionStartEvent;

/**
 * Holds the values of a {@link TimerConnectionStartEvent}.
 */
public class TimerConnectionStartEventImpl implements TimerConnectionStartEvent {

    private final int connectionStartTimeDay;

    private final int connectionStartTimeHour;

    private final int connectionStartTimeMinute;

    /**
     * The values are stored without range checks, so keeping the day within 1 to 7 is up to the
     * caller. For example, (2, 9, 30) is kept as day 2, 09:30.
     */
    public TimerConnectionStartEventImpl(int connectionStartTimeDay, int connectionStartTimeHour, int connectionStartTimeMinute) {
        this.connectionStartTimeDay = connectionStartTimeDay;
        this.connectionStartTimeHour = connectionStartTimeHour;
        this.connectionStartTimeMinute = connectionStartTimeMinute;
    }

    public int getConnectionStartTimeDay() {
        return connectionStartTimeDay;
    }

    public int getConnectionStartTimeHour() {
        return connectionStartTimeHour;
    }

    public int getConnectionStartTimeMinute() {
        return connectionStartTimeMinute;
    }
}
