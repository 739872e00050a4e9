/*
 * Rule that becomes active on its first poll and never stops but always reports not connected; its
 * retry interval is Constants.CONNECTION_RETRY_INTERVAL_NEVER and its retry duration is zero.
 */
package com.ibm.micro.internal.tc.rules.impl;

import com.ibm.micro.internal.tc.Constants;
import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.logging.Logger;

public class DefaultDisconnectedConnectionRule extends ConnectionRule {


	public DefaultDisconnectedConnectionRule(Logger logger){
	    super(logger, Constants.CONNECTION_RETRY_INTERVAL_NEVER, 0);
	}
	
	public boolean isConnected(State state){
		return false;
	}

	protected boolean wantToStart(State state){
		return true;
	}
	
	protected boolean wantToStop(State state){
		return false;
	}
}
