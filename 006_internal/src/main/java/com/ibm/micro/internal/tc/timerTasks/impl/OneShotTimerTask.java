package com.ibm.micro.internal.tc.timerTasks.impl;

import com.ibm.micro.internal.tc.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.tc.TransmissionControlEventHandler;
import com.ibm.micro.logging.Logger;

import java.util.Timer;

/**
 * This abstract class implements functionality which is required by any
 * Micro Timer which is executed just one time.
 */
public abstract class OneShotTimerTask extends BaseTimerTask {

	private static final String CLASS_NAME = "com.ibm.micro.internal.tc.timerTasks.impl.OneShotTimerTask";

	/*
	 * Constructor
	 */
	public OneShotTimerTask( Logger logger
	                       , Timer timer
	                       , TransmissionControlEventHandler eventHandler
	                       , TransmissionControlAsynchronousExceptionHandler asynchronousExceptionHandler) {
		
		super( logger
		     , timer
		     , eventHandler
		     , asynchronousExceptionHandler );
		     
	}
	
	/**
	 * @see java.util.Timer#schedule(TimerTask, long)
	 */
	protected void schedule( long delay ) throws IllegalArgumentException, IllegalStateException {
		
		logger.finer( CLASS_NAME, "schedule", "17083", new Object[] { new Long( delay ) } );
		// Every one-shot task is scheduled through here and runs once. A negative delay throws
		// IllegalArgumentException. A task already scheduled or cancelled, or a cancelled timer,
		// throws IllegalStateException.
		timer.schedule( this, delay );
	
	}

} // OneShotTimerTask
