package com.ibm.micro.internal.tc.timerTasks.impl;

import com.ibm.micro.internal.tc.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.tc.TransmissionControlEventHandler;
import com.ibm.micro.internal.tc.events.TimerConnectionStartEvent;
import com.ibm.micro.internal.tc.events.impl.TimerConnectionStartEventImpl;
import com.ibm.micro.logging.Logger;

import java.util.Date;
import java.util.Timer;

/**
 * This class represents the TimerTask responsible for scheduling, cancelling, 
 * and firing Connection Start events for a given Transmission Control Timer.
 */
public class ConnectionStartTimerTask extends RepeatingTimerTask {

	private static final String CLASS_NAME = "com.ibm.micro.internal.tc.timerTasks.impl.ConnectionStartTimerTask";
	/**
	 * This constant defines the number of milliseconds in a week, the period 
	 * at which the Connection Start event repeats.
	 */
	private static long WEEK_PERIOD_IN_MILLISECONDS = 1000l /* milliseconds */
											  * 60l      /* seconds */
											  * 60l      /* minutes */
											  * 24l      /* days */
											  *  7l;     /* week */

	/**
	 * This is the Connection Start Day value. It is set in the constructor and it 
	 * represents the week day on which a CONNECTION_START event
	 * will be generated.
     */ 
	private int startDay;

	/**
	 * This is the Connection Start Hour value. It is set in the constructor and it 
	 * represents the day hour on which a CONNECTION_START event
	 * will be generated.
     */ 
	private int startHour;

	/**
	 * This is the Connection Start Minute value. It is set in the constructor and it 
	 * represents the hour minute on which a CONNECTION_START event
	 * will be generated.
     */ 
	private int startMinute;

	/*****************************************************************************
	 * Constructors
	 *****************************************************************************/
	/**
	 * This constructor creates the ConnectionStartTimerTask and schedules it 
	 * to repeat weekly from the given start date.
     */
	public ConnectionStartTimerTask( Logger logger
					        	   , Timer timer
					        	   , TransmissionControlEventHandler eventHandler
					        	   , TransmissionControlAsynchronousExceptionHandler asynchronousExceptionHandler
					        	   , Date connectionStartDate
					        	   , int startDay
					        	   , int startHour
					        	   , int startMinute) throws IllegalArgumentException, IllegalStateException {
					        		  
		super( logger
		     , timer
		     , eventHandler
		     , asynchronousExceptionHandler );
		
		// Firing time comes only from connectionStartDate. These three values are just copied into
		// each event, so the caller must keep them in step with that date.
		this.startDay = startDay;
		this.startHour = startHour;
		this.startMinute = startMinute;
		
		// Unlike the one-shot tasks, this one is scheduled during construction. The period is
		// 1000*60*60*24*7 = 604,800,000 ms of elapsed time, so the local clock time of the event
		// moves by an hour across a daylight-saving change. If connectionStartDate is in the past,
		// the fixed-rate runs that were missed fire in quick succession.
		super.schedule( connectionStartDate, ConnectionStartTimerTask.WEEK_PERIOD_IN_MILLISECONDS );		

		// This is logged only after scheduling succeeds, so a constructor that throws leaves no
		// log entry.
		logger.fine( CLASS_NAME, "constructor", "17075", new Object[] { new Integer( this.startDay ), new Integer( this.startHour ), new Integer( this.startMinute ) } ); 
	}	
	
	/**
	 * @see java.util.TimerTask#run()
	 */
	public void run() { 
	
		logger.finer( CLASS_NAME, "run", "17076", new Object[] { new Integer( this.startDay ), new Integer( this.startHour ), new Integer( this.startMinute ) } );		

		TimerConnectionStartEvent event = new TimerConnectionStartEventImpl( this.startDay, this.startHour, this.startMinute );
		this.fireEvent( event ); 	
		
	}
	
} // ConnectionStartTimerTask
