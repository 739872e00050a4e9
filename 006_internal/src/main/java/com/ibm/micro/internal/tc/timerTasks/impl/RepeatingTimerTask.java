package com.ibm.micro.internal.tc.timerTasks.impl;

import com.ibm.micro.internal.tc.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.tc.TransmissionControlEventHandler;
import com.ibm.micro.logging.Logger;

import java.util.Date;
import java.util.Timer;

/**
 * This abstract class implements functionality which is common to any Micro Timers
 * which execute on an event period basis.
 */
public abstract class RepeatingTimerTask extends BaseTimerTask {

	/*
	 * Constructor
	 */
	public RepeatingTimerTask( Logger logger
	                         , Timer timer
	                         , TransmissionControlEventHandler eventHandler
	                         , TransmissionControlAsynchronousExceptionHandler asynchronousExceptionHandler) {
		
		super( logger
		     , timer
		     , eventHandler
		     , asynchronousExceptionHandler );
		     
	}
	
	/**
	 * @see java.util.Timer#scheduleAtFixedRate(TimerTask, Date, long)
	 */
	protected void schedule( Date firstTime, long period ) throws IllegalArgumentException, IllegalStateException {
		
		// At a fixed rate, each run is timed from firstTime rather than from the previous run, so
		// late runs are followed by catch-up runs. A period that is not positive throws
		// IllegalArgumentException.
		timer.scheduleAtFixedRate( this, firstTime, period );

	}

} // RepeatingTimerTask
