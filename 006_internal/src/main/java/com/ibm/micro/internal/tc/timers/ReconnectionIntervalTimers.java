package com.ibm.micro.internal.tc.timers;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.timerTasks.impl.ReconnectionIntervalTimerTask;

import java.util.Iterator;

public class ReconnectionIntervalTimers extends BaseTimers 
{	
	/**
	 * The class name for logging and exception support.
	 */
	private static final String CLASS_NAME = "com.ibm.micro.internal.tc.timers.ReconnectionIntervalTimers";

	/**
	 * Adds an interval in minutes. No scheduled state is kept per timer; the single flag at index
	 * 0, added in startup, covers all the tasks.
	 */
	public void addTimer(int minutes) throws TransmissionControlException 
	{
		final String METHOD_NAME = "addTimer";

		checkInitialised();

		Integer interval = new Integer(minutes);

		// Tracing
		logger.finer(CLASS_NAME, METHOD_NAME, "17068", new Object[] { interval });

		requestedTimes.add(interval);
	}

	/**
	 * Cancels all the reconnection interval timers
	 * @exception TransmissionControlException Thrown if this object is not initialised or not started.
	 */
	public void cancelTimers() throws TransmissionControlException 
	{
		final String METHOD_NAME = "cancelTimers";

		checkInitialised();

		// Tracing
		logger.finer(CLASS_NAME, METHOD_NAME, "17069");

		checkStarted();
	
		// All tasks are cancelled and replaced together, or none are.
		if (isScheduled(0)) 
		{
			// cancel all current schedule timer tasks
			for (int index = 0; index < getTimerTasksSize(); index++)
			{
				// cancel the timer
				ReconnectionIntervalTimerTask reconnectionIntervalTimerTask = (ReconnectionIntervalTimerTask) getTimerTask(index);
				reconnectionIntervalTimerTask.cancel();
	
				// re-create the timer task
				int reconnectionInterval = ((Integer) requestedTimes.get(index)).intValue();
				// Uses the same index into requestedTimes, because startup built the tasks in that
				// order.
				setTimerTask(index, new ReconnectionIntervalTimerTask(logger, timer, this, asynchronousExceptionHandler, reconnectionInterval));
			}
	
			// set the schedule state
			setScheduled(0, false);
		}
	}

	public void scheduleTimers() throws TransmissionControlException 
	{
		final String METHOD_NAME = "scheduleTimers";

		checkInitialised();

		// Tracing
		logger.finer(CLASS_NAME, METHOD_NAME, "17070");

		checkStarted();

		// Cancelling first replaces every task, so every interval starts afresh.
		if (isScheduled(0)) 
		{
			cancelTimers();
		}

		// Attempt to schedule the timers
		for (int index = 0; index < getTimerTasksSize(); index++)
		{
			ReconnectionIntervalTimerTask reconnectionIntervalTimerTask = (ReconnectionIntervalTimerTask) getTimerTask(index);
			reconnectionIntervalTimerTask.schedule();
		}

		// If no timers were added, the flag still becomes true even though nothing is scheduled.
		setScheduled(0, true);
	}

	/**
	 * Attempts to create and start any child <code>TimerTask</code>s.
	 * @exception TransmissionControlException Occurs when we fail to start up any timers.
	 */
	protected void startup() throws TransmissionControlException 
	{
		// create all the timer tasks needed to monitor
		Iterator iter = requestedTimes.iterator();
		while (iter.hasNext()) 
		{
			int reconnectionInterval = ((Integer) iter.next()).intValue();
			addTimerTask(new ReconnectionIntervalTimerTask(logger, timer, this, asynchronousExceptionHandler, reconnectionInterval));
		}

		addScheduledState();

		// Set here because scheduleTimers calls checkStarted; start sets it again after startup
		// returns.
		this.isStarted = true;

		// set all the reconnection interval timers going
		this.scheduleTimers();
	}
}
