package com.ibm.micro.internal.tc.events;

/**
 * An event handled by transmission control, or sent by it to its listeners.
 */
public interface TransmissionControlEvent {
}
