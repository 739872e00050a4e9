package com.ibm.micro.internal.tc.events;

/**
 * A manual stop of transmission.
 */
public interface ManualTransmitStopEvent extends ManualControlEvent {
}
