/*
 * Rule that becomes active when the State's maximum message priority reaches the high watermark
 * and inactive when it falls to the low watermark; it always reports connected.
 */
package com.ibm.micro.internal.tc.rules.impl;

import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.logging.Logger;

public class MessagePriorityConnectionRule extends ConnectionRule {

	private int highWatermark;
	private int lowWatermark;

	public MessagePriorityConnectionRule(Logger logger, int connectionRetryInterval, int connectionRetryDuration, int highWatermark, int lowWatermark){
	    super(logger, connectionRetryInterval, connectionRetryDuration);
	    this.highWatermark = highWatermark;
	    this.lowWatermark = lowWatermark;
	}
	
	public boolean isConnected(State state){
		return true;
	}

	/**
	 * Example with high 7 and low 3: a priority of 7 starts the rule, 5 keeps it active, and 3
	 * stops it.
	 */
	protected boolean wantToStart(State state){
		return RuleMatcher.isMessagePriorityAtOrAboveHighWatermark(state, this.highWatermark);
	}
	
	protected boolean wantToStop(State state){
		return RuleMatcher.isMessagePriorityAtOrBelowLowWatermark(state, this.lowWatermark);
	}
}
