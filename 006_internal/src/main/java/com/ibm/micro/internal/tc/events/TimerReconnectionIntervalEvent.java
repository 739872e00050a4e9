package com.ibm.micro.internal.tc.events;

/**
 * The reconnection interval (connection delay) has passed.
 */
public interface TimerReconnectionIntervalEvent extends TimerEvent {
    /**
     * @return the configured interval in minutes
     */
    int getReconnectionInterval();
}
