package com.ibm.micro.internal.tc.events;

/**
 * Raised by a transmission control timer when it expires.
 */
public interface TimerEvent extends TransmissionControlEvent {
}
