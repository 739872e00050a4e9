package com.ibm.micro.internal.tc.events;

/**
 * The connection has been idle for the idle timeout.
 */
public interface TimerIdleTimeoutEvent extends TimerEvent {
    /**
     * @return the configured idle timeout in seconds
     */
    int getIdleTimeout();
}
