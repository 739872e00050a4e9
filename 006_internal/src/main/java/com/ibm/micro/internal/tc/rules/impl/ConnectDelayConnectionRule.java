/*
 * A connection rule keyed to a reconnection-interval reading. It becomes active when the State's
 * reconnection interval equals the configured connection delay, and inactive when the
 * duration-over or idle reading equals its limit. The PolicyTimer holds two timers, identified by
 * the handles passed in at construction, and each transition schedules or cancels them. The rule
 * relies on ConnectionRule.isActive calling wantToStart, wantToStop and checkStateWhileActive in
 * turn.
 */
package com.ibm.micro.internal.tc.rules.impl;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.component.PolicyTimer;
import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.logging.Logger;

public class ConnectDelayConnectionRule extends ConnectionRule {
	private static final String CLASS_NAME = "com.ibm.micro.internal.tc.rules.impl.ConnectDelayConnectionRule";
	private int connectionDelay;
	private int maximumConnectionDuration;
	private int idleTimeout;
	private PolicyTimer policyTimer;
	private Object connectionDurationHandle;
	private Object idleTimeoutHandle;
    public ConnectDelayConnectionRule(Logger logger, int connectionRetryInterval, int connectionRetryDuration, int connectionDelay, int maximumConnectionDuration, int idleTimeout, PolicyTimer policyTimer, Object connectionDurationHandle, Object idleTimeoutHandle) {
    	super(logger, connectionRetryInterval, connectionRetryDuration);
    	this.connectionDelay = connectionDelay;
    	this.maximumConnectionDuration = maximumConnectionDuration;
    	this.idleTimeout = idleTimeout;
    	this.policyTimer = policyTimer;
    	this.connectionDurationHandle = connectionDurationHandle;
    	this.idleTimeoutHandle = idleTimeoutHandle;
    }

	public boolean isConnected(State state) {
		return true;
	}

	/**
	 * The connection-duration timer is armed only on the poll on which the rule starts.
	 */
	protected boolean wantToStart(State state) throws TransmissionControlException {
		boolean result = RuleMatcher.isReconnectionIntervalDue(state, this.connectionDelay);
		if(result == true) policyTimer.scheduleTimerConnectionDuration(this.connectionDurationHandle);
		return result;
	}

	/**
	 * Both checks always run, and a hit on one limit cancels the other limit's timer; for example,
	 * an idle match cancels the duration timer.
	 */
	protected boolean wantToStop(State state) throws TransmissionControlException {
		boolean result = RuleMatcher.isConnectionDurationOver(state, this.maximumConnectionDuration);
		if(result == true) policyTimer.cancelTimerIdleTimeout(this.idleTimeoutHandle);
		
		boolean result2 = RuleMatcher.isIdleTimeout(state, this.idleTimeout);
        if (result2 == true) policyTimer.cancelTimerConnectionDuration(this.connectionDurationHandle);

		return result || result2;
	}
	
	/**
	 * If the delay matches again while the rule is connected, both timers are cancelled and the
	 * duration timer is rescheduled, which restarts the session window.
	 */
	protected void checkStateWhileActive(State state)
			throws TransmissionControlException {
		boolean restartAfterDelay = RuleMatcher
				.isReconnectionIntervalDue(state, this.connectionDelay);
	    logger.finer(CLASS_NAME, "checkStateWhileActive", "17042", new Object[]{new Boolean(restartAfterDelay)});
		if (restartAfterDelay == true){
			policyTimer.cancelTimerIdleTimeout(this.idleTimeoutHandle);
			policyTimer.cancelTimerConnectionDuration(this.connectionDurationHandle);
			policyTimer.scheduleTimerConnectionDuration(this.connectionDurationHandle);
		}
	}	
	
}
