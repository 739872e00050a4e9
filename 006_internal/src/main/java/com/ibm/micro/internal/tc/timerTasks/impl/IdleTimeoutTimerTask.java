package com.ibm.micro.internal.tc.timerTasks.impl;

import com.ibm.micro.internal.tc.Constants;
import com.ibm.micro.internal.tc.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.tc.TransmissionControlEventHandler;
import com.ibm.micro.internal.tc.events.TimerIdleTimeoutEvent;
import com.ibm.micro.internal.tc.events.impl.TimerIdleTimeoutEventImpl;
import com.ibm.micro.logging.Logger;

import java.util.Timer;

/**
 * This class represents the TimerTask responsible for scheduling, cancelling, 
 * and firing Idle Timeout events for a given Transmission Control Timer.
 *
 * Note:
 *     The constructor does not schedule the timer.
 */
public class IdleTimeoutTimerTask extends OneShotTimerTask {

	private static final String CLASS_NAME = "com.ibm.micro.internal.tc.timerTasks.impl.IdleTimeoutTimerTask";
	/**
	 * This constant defines the number of milliseconds in the Idle Timeout 
	 * timer value provided.
	 */
	private static long MILLISECONDS_IN_IDLE_TIMEOUT = 1000;

    /**
	 * This is the Idle Timeout value. It is set in the constructor and it 
	 * represents the time in seconds after which a IDLE_TIMEOUT_OVER event
	 * will be generated.
     */ 
	int idleTimeout;

	/*****************************************************************************
	 * Constructors
	 *****************************************************************************/	
	/**
	 * This constructor creates the IdleTimeoutTimerTask with the given idle 
	 * timeout without scheduling it.
     */
	public IdleTimeoutTimerTask( Logger logger
					        	   , Timer timer
					        	   , TransmissionControlEventHandler eventHandler
					        	   , TransmissionControlAsynchronousExceptionHandler asynchronousExceptionHandler
					        	   , int idleTimeout) {
					        		  
		super( logger
		     , timer
		     , eventHandler
		     , asynchronousExceptionHandler );
		
		this.idleTimeout = idleTimeout;
		logger.fine( CLASS_NAME, "constructor", "17077", new Object[] { new Integer( this.idleTimeout ) } );				        		  
	}
	
	/**
	 * This constructor creates but does not start the run() method of the 
	 * IdleTimeoutTimerTask class. The TimerTask is started when the schedule()
	 * method is called. 
     */
	public IdleTimeoutTimerTask( Logger logger
					        	   , Timer timer
					        	   , TransmissionControlEventHandler eventHandler
					        	   , TransmissionControlAsynchronousExceptionHandler asynchronousExceptionHandler) {
					        		  
		// Here idleTimeout stays 0, so calling schedule() without an argument fires the event
		// immediately. Use schedule(int) to set a value.
		super( logger
		     , timer
		     , eventHandler
		     , asynchronousExceptionHandler );
		
		logger.fine( CLASS_NAME, "constructor", "17078" );				        		  
	}

	/**
	 * @see java.util.TimerTask#run()
	 */
	public void run() {
		
		logger.fine( CLASS_NAME, "run", "17079", new Object[] { new Integer( this.idleTimeout ) } );	
		
		// The event carries the timeout in seconds, and 0 is passed through as 0.
		TimerIdleTimeoutEvent event = new TimerIdleTimeoutEventImpl( this.idleTimeout );
		this.fireEvent( event ); 	
		
	}	
	
	
	/**
	 * @see java.util.Timer#schedule(TimerTask, long)
	 */
	public void schedule() throws IllegalArgumentException, IllegalStateException  {
		final String METHOD_NAME = "schedule";
	
		// -1 turns the timer off: the call only logs and schedules nothing.
		if ( Constants.IDLE_TIMEOUT_NEVER == this.idleTimeout ) {
			logger.finer( CLASS_NAME, "schedule", "17080" );
		}
		else if ( 0 == this.idleTimeout ) {
			logger.finer( CLASS_NAME, "schedule", "17081", new Object[] { new Integer( this.idleTimeout ) } );
			// A value of 0 fires as soon as the timer thread is free. The separate branch changes
			// only the log message, not the delay.
			super.schedule( 0 );
		}
		else {
			logger.finer( CLASS_NAME, "schedule", "17082", new Object[] { new Integer( this.idleTimeout ) } );
			// This converts seconds to milliseconds, for example 30 becomes 30,000 ms. Values
			// below -1 give a negative delay, which Timer rejects with IllegalArgumentException.
			super.schedule( ((long)(this.idleTimeout) * MILLISECONDS_IN_IDLE_TIMEOUT) );
		}

	}

	/**
	 * This method is provided with a new idle timeout value and schedules 
	 * a new idle timeout.
	 * 
	 * @see #schedule()
	 *
	 * @param manualIdleTimeout the new idle timeout value
	 * @throws IllegalArgumentException if supplied idle timeout is less than -1
	 * @throws IllegalStateException if the TimerTask was previously scheduled and not cancelled
	 */
	public void schedule( int manualIdleTimeout ) throws IllegalArgumentException, IllegalStateException  {

		// The new value is stored before scheduling, so it remains even if scheduling throws. A
		// TimerTask instance can be scheduled only once, so each later attempt throws
		// IllegalStateException.
		this.idleTimeout = manualIdleTimeout;
		this.schedule();
	
	}

} // IdleTimeoutTimerTask
