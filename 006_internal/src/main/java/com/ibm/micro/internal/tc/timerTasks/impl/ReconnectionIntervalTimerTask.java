package com.ibm.micro.internal.tc.timerTasks.impl;

import com.ibm.micro.internal.tc.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.tc.TransmissionControlEventHandler;
import com.ibm.micro.internal.tc.events.TimerReconnectionIntervalEvent;
import com.ibm.micro.internal.tc.events.impl.TimerReconnectionIntervalEventImpl;
import com.ibm.micro.logging.Logger;

import java.util.Timer;

/**
 * This class represents the TimerTask responsible for scheduling, cancelling, 
 * and firing Reconnection Interval events for a given Transmission Control Timer
 */

public class ReconnectionIntervalTimerTask extends OneShotTimerTask {

	private static final String CLASS_NAME = "com.ibm.micro.internal.tc.timerTasks.impl.ReconnectionIntervalTimerTask";
	/**
	 * This constant defines the number of seconds in the Reconnection Interval. 
	 */
	private static long SECONDS_IN_RECONNECTION_INTERVAL  = 60l;
	/**
	 * This constant defines the equivalent number of milliseconds in the 
	 * Reconnection Interval. 
	 */
	private static long MILLISECONDS_IN_RECONNECTION_INTERVAL = SECONDS_IN_RECONNECTION_INTERVAL * 1000l;

	/**
	 * This is the Reconnection Interval value. It is set in the constructor and it 
	 * represents the time in minutes after which a RECONNECTION_INTERVAL event
	 * will be generated.
     */ 
	int reconnectionInterval;

	/*****************************************************************************
	 * Constructors
	 *****************************************************************************/
	/**
	 * This constructor creates the ReconnectionIntervalTimerTask without
	 * scheduling it.
     */
	public ReconnectionIntervalTimerTask( Logger logger
					        	   , Timer timer
					        	   , TransmissionControlEventHandler eventHandler
					        	   , TransmissionControlAsynchronousExceptionHandler asynchronousExceptionHandler
					        	   , int reconnectionInterval) {
					        		  
		super( logger
		     , timer
		     , eventHandler
		     , asynchronousExceptionHandler );
		
		this.reconnectionInterval = reconnectionInterval;
		logger.fine( CLASS_NAME, "constructor", "17084", new Object[] { new Integer( this.reconnectionInterval ) } );				        		  
	}
	
	/**
	 * @see java.util.TimerTask#run()
	 */
	public void run() {
		
		logger.finer( CLASS_NAME, "run", "17085", new Object[] { new Integer( this.reconnectionInterval ) } );	
		
		// The event carries the interval in minutes, not milliseconds.
		TimerReconnectionIntervalEvent event = new TimerReconnectionIntervalEventImpl( this.reconnectionInterval );
		this.fireEvent( event ); 	
		
	}	
	
	/**
	 * @see java.util.Timer#schedule( TimerTask, long )
	 */
	public void schedule() throws IllegalArgumentException, IllegalStateException  {
		
		// Do nothing if the timer is set to -2
		logger.finer( CLASS_NAME, "schedule", "17086", new Object[] { new Integer( this.reconnectionInterval ) } );
		// This task uses -2 as its off value, unlike -1 in the other tasks. A value of -1 would
		// become a -60,000 ms delay and throw IllegalArgumentException.
		if ( -2 == this.reconnectionInterval ) return;
		
		// The interval is in minutes, for example 5 * 60,000 = 300,000 ms. Multiplying by the long
		// constant gives long arithmetic, so large intervals cannot overflow int. A value of 0
		// fires at once.
		super.schedule( this.reconnectionInterval * ReconnectionIntervalTimerTask.MILLISECONDS_IN_RECONNECTION_INTERVAL );

	}
	
} // ReconnectionIntervalTimerTask
