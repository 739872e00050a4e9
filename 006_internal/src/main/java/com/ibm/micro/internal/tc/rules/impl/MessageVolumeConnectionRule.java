/*
 * Rule that becomes active when the State's total outbound message count reaches the high
 * watermark and inactive when it drops to the low watermark; it always reports connected.
 */
package com.ibm.micro.internal.tc.rules.impl;

import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.logging.Logger;

public class MessageVolumeConnectionRule extends ConnectionRule {

	private int highWatermark;
	private int lowWatermark;

	public MessageVolumeConnectionRule(Logger logger, int connectionRetryInterval, int connectionRetryDuration, int highWatermark, int lowWatermark){
	    super(logger, connectionRetryInterval, connectionRetryDuration);
	    this.highWatermark = highWatermark;
	    this.lowWatermark = lowWatermark;
	}
	
	public boolean isConnected(State state){
		return true;
	}

	protected boolean wantToStart(State state){
		return RuleMatcher.isMessageVolumeAtOrAboveHighWatermark(state, this.highWatermark);
	}
	
	/**
	 * Both bounds are inclusive, so a count between the watermarks leaves the rule in whatever
	 * state it was in.
	 */
	protected boolean wantToStop(State state){
		return RuleMatcher.isMessageVolumeAtOrBelowLowWatermark(state, this.lowWatermark);
	}
}
