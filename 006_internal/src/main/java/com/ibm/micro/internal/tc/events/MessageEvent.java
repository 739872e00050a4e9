package com.ibm.micro.internal.tc.events;

/**
 * A change in the messages waiting for, or coming from, the connection.
 */
public interface MessageEvent extends TransmissionControlEvent {
}
