/*
 * Immutable value object for a manual start request: the three values are fixed at construction
 * and returned unchanged by their getters.
 */
package com.ibm.micro.internal.tc.events.impl;

import com.ibm.micro.internal.tc.Constants;
import com.ibm.micro.internal.tc.events.ManualTransmitStartEvent;

/**
 * Holds the values of a {@link ManualTransmitStartEvent}.
 */
public class ManualTransmitStartEventImpl implements ManualTransmitStartEvent {

    private final int retryIntervalSeconds;

    private final int retryDurationMinutes;

    private final int idleTimeoutSeconds;

    /**
     * A start with the default retry values (-9) and no idle timeout (-1).
     */
    public ManualTransmitStartEventImpl() {
        // Passes Constants.UNSET for both retry values and Constants.IDLE_TIMEOUT_NEVER for the
        // idle timeout, so callers wanting the defaults need not know those numbers.
        this(Constants.UNSET, Constants.UNSET, Constants.IDLE_TIMEOUT_NEVER);
    }

    /**
     * Values are stored as given with no range check, so any special value reaches the reader of
     * the event unchanged.
     */
    public ManualTransmitStartEventImpl(int retryIntervalSeconds, int retryDurationMinutes, int idleTimeoutSeconds) {
        this.retryIntervalSeconds = retryIntervalSeconds;
        this.retryDurationMinutes = retryDurationMinutes;
        this.idleTimeoutSeconds = idleTimeoutSeconds;
    }

    public int getRetryIntervalSeconds() {
        return retryIntervalSeconds;
    }

    public int getRetryDurationMinutes() {
        return retryDurationMinutes;
    }

    public int getIdleTimeoutSeconds() {
        return idleTimeoutSeconds;
    }
}
