/*
 * A connection rule driven by the State's manual override setting. It becomes active on a manual
 * start or stop, and on a start it copies the override's retry and idle values. It goes inactive
 * when the override returns to as-policy or a manual idle timeout occurs. isConnected reports
 * connected only for a manual start.
 */
package com.ibm.micro.internal.tc.rules.impl;

import com.ibm.micro.internal.tc.Constants;
import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.logging.Logger;

public class ManualOverrideConnectionRule extends ConnectionRule {

	private int idleTimeout;

	public ManualOverrideConnectionRule(Logger logger){
	    super(logger);
	    this.connectionRetryInterval = Constants.CONNECTION_RETRY_INTERVAL_DEFAULT;
	    this.connectionRetryDuration = Constants.CONNECTION_RETRY_DURATION_DEFAULT;
	    this.idleTimeout = Constants.IDLE_TIMEOUT_DEFAULT;
	}

	public boolean isConnected(State state){
		return (State.MANUAL_TRANSMIT_START == state.getManualOverride()) ? true : false;
	}

	/**
	 * A stop activates the rule without touching the retry or idle values, so the values from an
	 * earlier start, or the defaults, remain.
	 */
	protected boolean wantToStart(State state){		
		if(RuleMatcher.isManualConnectionStart(state)){
		  // -9 means the manual override leaves the default in place
		  this.connectionRetryInterval = state.getManualOverrideConnectionRetryInterval();
		  if (Constants.UNSET == this.connectionRetryInterval) {
			  this.connectionRetryInterval = Constants.CONNECTION_RETRY_INTERVAL_DEFAULT;
		  }
		  this.connectionRetryDuration = state.getManualOverrideConnectionRetryDuration();
		  if (Constants.UNSET == this.connectionRetryDuration) {
			  this.connectionRetryDuration = Constants.CONNECTION_RETRY_DURATION_DEFAULT;
		  }
		  this.idleTimeout = state.getManualOverrideIdleTimeout();
		  if (Constants.UNSET == this.idleTimeout) {
			  this.idleTimeout = Constants.IDLE_TIMEOUT_DEFAULT;
		  }
		  return true;
		}else if(RuleMatcher.isManualConnectionStop(state)){
			return true;
		}
		
		return false;
	}

	/**
	 * On a manual idle timeout the override is reset to as-policy, so the next wantToStart sees
	 * neither a start nor a stop and returns false.
	 */
	protected boolean wantToStop(State state){
		if(RuleMatcher.isManualConnectionAsPolicy(state)){
			return true;
		}
		  if(RuleMatcher.isManualIdleTimeout(state, this.idleTimeout)){
		  	state.setManualOverride(State.MANUAL_TRANSMIT_AS_POLICY);
			return true;
		}
		return false;
	}

	/**
	 * A manual start made while the rule is already active brings in its retry and idle values.
	 */
	protected void checkStateWhileActive(State state){
		wantToStart(state);
	}
}
