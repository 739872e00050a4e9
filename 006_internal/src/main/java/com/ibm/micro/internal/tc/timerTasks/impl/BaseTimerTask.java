package com.ibm.micro.internal.tc.timerTasks.impl;

import com.ibm.micro.internal.tc.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.tc.TransmissionControlEventHandler;
import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.events.TimerEvent;
import com.ibm.micro.logging.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This abstract class implements functionality which is common to all 
 * Micro Timers.
 */
public abstract class BaseTimerTask extends TimerTask {

	protected Logger logger = null;
	
	// Timer
	Timer timer = null;
	
	// Event Handling
	TransmissionControlEventHandler eventHandler = null;
	TransmissionControlAsynchronousExceptionHandler asynchronousExceptionHandler = null;
	
	/*
	 * Constructor
	 */
	public BaseTimerTask( Logger log
	                    , Timer timer
	                    , TransmissionControlEventHandler eventHandler
	                    , TransmissionControlAsynchronousExceptionHandler asynchronousExceptionHandler ) {
		logger = log;
		this.timer = timer;
		this.eventHandler = eventHandler;
		this.asynchronousExceptionHandler = asynchronousExceptionHandler;
	}
	
	/**
	 * This method sets the TransmissionControlEventHandler that should be used 
	 * during event firing related to this Timer Task.
	 * 
	 * @param eventHandler the handler that receives the events fired by this Timer Task
	 */
	public void setEventHandler( TransmissionControlEventHandler eventHandler ) {
		// A null handler makes the next fireEvent throw NullPointerException on the timer thread.
		this.eventHandler = eventHandler;
	}
		
	/**
	 * This method fires the given event to the global Transmission Control 
	 * eventHandler
	 * 
	 * @param event any valid TimerEvent subclass
	 */
	protected void fireEvent( TimerEvent event ) {
					
		// Only TransmissionControlException is caught and handed to the asynchronous handler,
		// because run() cannot throw it. Any other exception leaves run() and, under
		// java.util.Timer, ends the timer thread and every other task on that timer.
		try {		
			eventHandler.handleEvent( event );
		}
		catch ( TransmissionControlException e ) {
			asynchronousExceptionHandler.handleAsynchronousTransmissionControlException( e );	
		}
	
	}
	
} // BaseTimerTask
