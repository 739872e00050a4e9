package com.ibm.micro.eventlog;

import com.ibm.micro.registry.Provider;

/**
 * A place that log messages are written to. Destinations are registered
 * through the {@link LogRegistry} under {@link #TYPE}.
 */
public interface LogDestination extends Provider {

    /**
     * The registry type of every log destination
     */
    public static final String TYPE = "com.ibm.micro.eventlog.LogDestination";

    /**
     * Writes a formatted message of the given severity.
     */
    public void logMessage(int severity, String msg, long timeInMillis);

    /**
     * Writes a formatted message of the given severity with the exception's stack trace.
     */
    public void logMessage(int severity, String msg, Throwable exception, long timeInMillis);
}
