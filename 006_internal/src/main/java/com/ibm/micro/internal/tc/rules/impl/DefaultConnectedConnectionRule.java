/*
 * Rule that becomes active on its first poll, never stops, and always reports connected, using the
 * retry interval and duration it is given.
 */
package com.ibm.micro.internal.tc.rules.impl;

import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.logging.Logger;

public class DefaultConnectedConnectionRule extends ConnectionRule {

	public DefaultConnectedConnectionRule(Logger logger, int connectionRetryInterval, int connectionRetryDuration){
	    super(logger, connectionRetryInterval, connectionRetryDuration);
	}
	
	public boolean isConnected(State state){
		return true;
	}

	protected boolean wantToStart(State state){
		return true;
	}
	
	protected boolean wantToStop(State state){
		return false;
	}
}
