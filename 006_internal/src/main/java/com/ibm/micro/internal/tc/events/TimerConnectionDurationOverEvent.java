package com.ibm.micro.internal.tc.events;

/**
 * The maximum connection duration has passed.
 */
public interface TimerConnectionDurationOverEvent extends TimerEvent {
    /**
     * @return the configured duration in seconds
     */
    int getConnectionDurationOver();
}
