package com.ibm.micro.internal.tc.events.impl;

import com.ibm.micro.internal.tc.events.ManualTransmitAsPolicyEvent;

/**
 * Implementation of {@link ManualTransmitAsPolicyEvent}; it carries no values.
 */
public class ManualTransmitAsPolicyEventImpl implements ManualTransmitAsPolicyEvent {
}
