package com.ibm.micro.internal.tc.events;

/**
 * The physical connection has been made or lost.
 */
public interface PhysicalConnectionEvent extends TransmissionControlEvent {
    boolean isConnected();
}
