/*
 * A connection rule that activates at calendar start times and deactivates after a duration or
 * idle limit. wantToStart uses RuleMatcher to match the State's current day, hour and minute
 * against the configured arrays, then arms the PolicyTimer's connection-duration timer. wantToStop
 * ends the session when the duration-over or idle reading equals its limit. The two timer handles
 * given to the constructor are the only link to the PolicyTimer's timers, and
 * ConnectionRule.isActive drives the calls.
 */
package com.ibm.micro.internal.tc.rules.impl;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.component.PolicyTimer;
import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.logging.Logger;

public class ConnectTimeConnectionRule extends ConnectionRule {
	private final String CLASS_NAME = "com.ibm.micro.internal.tc.rules.impl.ConnectTimeConnectionRule";
	/**
	 * An element equal to the matching Constants ALL value matches every day, hour or minute, and
	 * an empty array never matches.
	 */
	private int startDays[];
	private int startHours[];
	private int startMinutes[];
	private int durationSeconds;
	private int idleTimeoutSeconds;
	private PolicyTimer policyTimer;
	private Object connectionDurationHandle;
	private Object idleTimeoutHandle;

    public ConnectTimeConnectionRule(Logger logger, int connectionRetryInterval, int connectionRetryDuration, int[] startDays, int[] startHours, int[] startMinutes, int durationSeconds, int idleTimeoutSeconds, PolicyTimer policyTimer, Object connectionDurationHandle, Object idleTimeoutHandle) {
    	super(logger, connectionRetryInterval, connectionRetryDuration);
    	this.startDays = startDays;
    	this.startHours = startHours;
    	this.startMinutes = startMinutes;
    	this.durationSeconds = durationSeconds;
    	this.idleTimeoutSeconds = idleTimeoutSeconds;
    	this.policyTimer = policyTimer;
    	this.connectionDurationHandle = connectionDurationHandle;
    	this.idleTimeoutHandle = idleTimeoutHandle;
    }
	
	public boolean isConnected(State state) {
		return true;
	}
    	
	protected boolean wantToStart(State state) throws TransmissionControlException {
		boolean rValue = RuleMatcher.isConnectionStartTime(state, this.startDays, this.startHours, this.startMinutes);
		logger.finer(CLASS_NAME, "wantToStart", "17043", new Object[]{new Boolean(rValue)});
		if(rValue == true) policyTimer.scheduleTimerConnectionDuration(this.connectionDurationHandle);
		return rValue;
	}
	
	/**
	 * Both checks run on every poll. A duration match cancels the idle timer, an idle match
	 * cancels the duration timer, and either match stops the rule.
	 */
	protected boolean wantToStop(State state) throws TransmissionControlException {
		boolean result = RuleMatcher.isConnectionDurationOver(state, this.durationSeconds);
		if(result == true) policyTimer.cancelTimerIdleTimeout(this.idleTimeoutHandle);
		
		boolean result2 = RuleMatcher.isIdleTimeout(state, this.idleTimeoutSeconds);
		if(result2 == true) policyTimer.cancelTimerConnectionDuration(this.connectionDurationHandle);
		
	    boolean rValue = (result || result2);
	    logger.fine(CLASS_NAME, "wantToStop", "17044", new Object[]{new Boolean(rValue)});		
		return rValue;
	}
	
	/**
	 * A new start time reached while the rule is still connected cancels both timers and rearms
	 * the duration timer, so the window restarts from this poll.
	 */
	protected void checkStateWhileActive(State state) throws TransmissionControlException{
		boolean nextDurationActivated = RuleMatcher.isConnectionStartTime(state, this.startDays, this.startHours, this.startMinutes);
		logger.fine(CLASS_NAME, "checkStateWhileActive", "17045", new Object[]{new Boolean(nextDurationActivated)});		
		if(nextDurationActivated == true){
			policyTimer.cancelTimerIdleTimeout(this.idleTimeoutHandle);
			policyTimer.cancelTimerConnectionDuration(this.connectionDurationHandle);
			policyTimer.scheduleTimerConnectionDuration(this.connectionDurationHandle);
		}
	}
}
