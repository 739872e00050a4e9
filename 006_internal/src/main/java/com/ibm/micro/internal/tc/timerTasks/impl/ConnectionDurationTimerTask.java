package com.ibm.micro.internal.tc.timerTasks.impl;

import com.ibm.micro.internal.tc.Constants;
import com.ibm.micro.internal.tc.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.tc.TransmissionControlEventHandler;
import com.ibm.micro.internal.tc.events.TimerConnectionDurationOverEvent;
import com.ibm.micro.internal.tc.events.impl.TimerConnectionDurationOverEventImpl;
import com.ibm.micro.logging.Logger;

import java.util.Timer;

/**
 * This class represents the TimerTask responsible for scheduling, cancelling, 
 * and firing Connection Duration Over events for a given Transmission Control Timer.
 *
 * Note:
 *     The constructor does not schedule the timer.
 */
public class ConnectionDurationTimerTask extends OneShotTimerTask {

	private static final String CLASS_NAME = "com.ibm.micro.internal.tc.timerTasks.impl.ConnectionDurationTimerTask";
	/**
	 * This constant defines the number of milliseconds in the Connection Duration 
	 * timer value provided.
	 */
	private static long MILLISECONDS_IN_CONNECTION_DURATION = 1000;

    /**
	 * This is the Connection Duration value. It is set in the constructor and it 
	 * represents the time in seconds after which a CONNECTION_DURATION_OVER event
	 * will be generated.
     */ 
	int connectionDuration;

	/*****************************************************************************
	 * Constructors
	 *****************************************************************************/
	/**
	 * This constructor creates the ConnectionDurationTimerTask without
	 * scheduling it.
     */
	public ConnectionDurationTimerTask( Logger logger
					        	      , Timer timer
					        		  , TransmissionControlEventHandler eventHandler
					        		  , TransmissionControlAsynchronousExceptionHandler asynchronousExceptionHandler
					        		  , int connectionDuration) {
					        		  
		super( logger
		     , timer
		     , eventHandler
		     , asynchronousExceptionHandler );
		
		logger.fine( CLASS_NAME, "constructor", "17071", new Object[] { new Integer( connectionDuration ) } );				        		  
		this.connectionDuration = connectionDuration;
	}
	
	/**
	 * @see java.util.TimerTask#cancel()
	 */
	public boolean cancel() {
		logger.finer( CLASS_NAME, "cancel", "17072", new Object[] { new Integer( this.connectionDuration ) } );
		// Under TimerTask, this returns true only if it stopped a pending execution. A cancelled
		// task can never be scheduled again, so a later schedule() throws IllegalStateException.
		return super.cancel();
	}



	/**
	 * @see java.util.TimerTask#run()
	 */
	public void run() {
		
		logger.finer( CLASS_NAME, "run", "17073", new Object[] { new Integer( this.connectionDuration ) } );	
		
		// The event carries the configured duration in seconds, not the millisecond delay.
		TimerConnectionDurationOverEvent event = new TimerConnectionDurationOverEventImpl( this.connectionDuration );
		this.fireEvent( event ); 	
		
	}	
	
	/**
	 * @see java.util.Timer#schedule(TimerTask, long)
	 */
	public void schedule() throws IllegalArgumentException, IllegalStateException  {
	
		logger.finer( CLASS_NAME, "schedule", "17074", new Object[] { new Integer( this.connectionDuration ) } );
		// -1 turns the timer off, so nothing is scheduled and no event ever fires. Any other
		// negative value reaches Timer.schedule and throws IllegalArgumentException.
		if ( Constants.CONNECTION_DURATION_NONE == this.connectionDuration ) return;

		// This converts seconds to milliseconds in long arithmetic, for example 90 becomes 90,000
		// ms. A value of 0 runs the task at once.
		super.schedule( ((long)(this.connectionDuration) * MILLISECONDS_IN_CONNECTION_DURATION) );

	}
	
} // ConnectionDurationTimerTask
