package com.ibm.micro.internal.tc.events;

/**
 * A manual start of transmission. A value of -9 keeps the default (retry interval 30,
 * retry duration -2); an idle timeout of -1 means the start never times out.
 */
public interface ManualTransmitStartEvent extends ManualControlEvent {
    int getRetryIntervalSeconds();

    int getRetryDurationMinutes();

    int getIdleTimeoutSeconds();
}
