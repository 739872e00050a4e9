package com.ibm.micro.internal.tc.rules.impl;

import com.ibm.micro.internal.tc.Constants;
import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.logging.Logger;

/**
 * Default connection rule for a state with manual policy applied. 
 * The rule reports a connection when a manual start is received. 
 * Whilst a manual start is in effect the rule will trigger a state
 * change if it considers the connection idle.
 * The default settings for the rule are: conRetryInterval = 30, conRetryDuration = -2 and idleTimeout = -1
 */
public class DefaultManualConnectionRule extends ConnectionRule {

	private int idleTimeout;

	public DefaultManualConnectionRule(Logger logger){
	    super(logger);
	    this.connectionRetryInterval = Constants.CONNECTION_RETRY_INTERVAL_DEFAULT;
	    this.connectionRetryDuration = Constants.CONNECTION_RETRY_DURATION_DEFAULT;
	    this.idleTimeout = Constants.IDLE_TIMEOUT_DEFAULT;
	}

	public boolean isConnected(State state){
		return RuleMatcher.isManualConnectionStart(state);
	}

	/**
	 * Always becomes active; a manual start only refreshes the retry and idle settings from the
	 * override, with -9 keeping 30, -2 and -1.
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
		}
		return true;
	}

	protected boolean wantToStop(State state){
		// Never stops the rule; an idle manual connection instead sets the override to 2, which
		// RuleMatcher treats as a manual stop.
		if(RuleMatcher.isManualIdleTimeout(state, this.idleTimeout)){
			state.setManualOverride(State.MANUAL_TRANSMIT_STOP);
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
