package com.ibm.micro.internal.tc.events;

/**
 * Ends a manual start or stop, so that the policy decides again.
 */
public interface ManualTransmitAsPolicyEvent extends ManualControlEvent {
}
