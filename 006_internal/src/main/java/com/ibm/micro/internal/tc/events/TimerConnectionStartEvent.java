package com.ibm.micro.internal.tc.events;

/**
 * A calendar connection start time has been reached.
 */
public interface TimerConnectionStartEvent extends TimerEvent {
    /**
     * @return the day of the week, 1 (Sunday) to 7
     */
    int getConnectionStartTimeDay();

    int getConnectionStartTimeHour();

    int getConnectionStartTimeMinute();
}
