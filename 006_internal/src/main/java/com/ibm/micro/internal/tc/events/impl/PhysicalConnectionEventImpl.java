/*
 * Immutable flag event, true when the physical connection is made and false when it is lost, fixed
 * at construction.
 */
package com.ibm.micro.internal.tc.events.impl;

import com.ibm.micro.internal.tc.events.PhysicalConnectionEvent;

/**
 * Holds the values of a {@link PhysicalConnectionEvent}.
 */
public class PhysicalConnectionEventImpl implements PhysicalConnectionEvent {

    private final boolean connected;

    public PhysicalConnectionEventImpl(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
