package com.ibm.micro.internal.tc.events.impl;

import com.ibm.micro.internal.tc.events.ManualTransmitStopEvent;

/**
 * Implementation of {@link ManualTransmitStopEvent}; it carries no values.
 */
public class ManualTransmitStopEventImpl implements ManualTransmitStopEvent {
}
