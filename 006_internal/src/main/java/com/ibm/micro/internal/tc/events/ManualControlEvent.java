package com.ibm.micro.internal.tc.events;

/**
 * A manual request to start, stop or return to the policy.
 */
public interface ManualControlEvent extends TransmissionControlEvent {
}
