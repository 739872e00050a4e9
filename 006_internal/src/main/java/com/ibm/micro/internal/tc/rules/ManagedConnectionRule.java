/*
 * Rule that is polled with the current State to report whether it is active and connected, plus
 * its retry interval and duration.
 */
package com.ibm.micro.internal.tc.rules;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.component.State;

public interface ManagedConnectionRule {
	public abstract boolean isActive(State state) throws TransmissionControlException;
	public boolean isConnected(State state);
	public abstract int getConnectionRetryInterval();
	public abstract int getConnectionRetryDuration();
}
