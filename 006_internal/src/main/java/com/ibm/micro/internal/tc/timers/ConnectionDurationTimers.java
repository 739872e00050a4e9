package com.ibm.micro.internal.tc.timers;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.exceptions.TimerIndexOutOfBoundsException;
import com.ibm.micro.internal.tc.timerTasks.impl.ConnectionDurationTimerTask;

import java.util.Iterator;

/**
 * Connection duration timers addressed by handle. A handle is an Integer index shared by
 * requestedTimes, scheduledStates and the task list.
 */
public class ConnectionDurationTimers extends BaseTimers 
{	
	/**
     * The class name for logging and exception support.
     */
    private static final String CLASS_NAME = "com.ibm.micro.internal.tc.timers.ConnectionDurationTimers";

    /**
     * Adds a timer for this <code>Connection</code>.
     * @param seconds The connection duration time in seconds.
     * @exception TransmissionControlException Thrown if this object has not been initialised.
     * @return The <code>Connection</code> duration time index.
     */
    public Object addTimer(int seconds) throws TransmissionControlException
    {
    	final String METHOD_NAME = "addTimer";
    	
    	checkInitialised();
    	
    	Integer timeout = new Integer(seconds);
    	// The handle is the position the new entry is about to take: the first call returns 0, the
    	// second returns 1.
    	Object handle = new Integer(requestedTimes.size());

    	// Tracing
    	logger.finer(CLASS_NAME, METHOD_NAME, "17049", new Object[] { timeout, handle });
    	
    	requestedTimes.add(timeout);
        // Both lists grow together so the handle indexes each of them. A timer added after start
        // gets no task until the next start.
        addScheduledState();
                
        return handle;
    }
    
    /**
     * Cancels a connection duration timer.
     * @param handle The index returned when the timer is created.
     * @exception TransmissionControlException Thrown if an invalid handle is passed.
     */
    public void cancelTimer(Object handle) throws TransmissionControlException
    {
    	final String METHOD_NAME = "cancelTimer";
    	
    	checkInitialised();
    	
    	// Tracing
    	logger.finer(CLASS_NAME, METHOD_NAME, "17050", new Object[]{handle});
    	
    	// Checked after tracing, so a call made while stopped is still logged before it fails.
    	checkStarted();
    	
    	int index = getIndex(handle);
 
    	cancelTimer(index);
    }
    
    /**
     * Schedules a timer to expire in the defined amount of time.
     * @param handle The index returned when the timer is created.
     * @exception TransmissionControlException Thrown if an invalid handle is passed.
     */
    public void scheduleTimer(Object handle) throws TransmissionControlException
    {
        final String METHOD_NAME = "scheduleTimer";
        
    	checkInitialised();
    	
    	// Tracing
    	logger.finer(CLASS_NAME, METHOD_NAME, "17051", new Object[]{handle});
        
        checkStarted();
        
        int index = getIndex(handle);

        // Scheduling a timer that is already scheduled restarts its full duration rather than
        // keeping the earlier deadline.
        if (isScheduled(index))
        {
        	// Cancel the already scheduled version		
            cancelTimer(index);
        } 
               
        // Fetched after cancelling, because cancelling replaces the task at this index with a new
        // one.
        ConnectionDurationTimerTask connectionDurationTimerTask = (ConnectionDurationTimerTask)getTimerTask(index);
 
        connectionDurationTimerTask.schedule();
        setScheduled(index, true);
    }

    /**
     * Cancels the timer object and re-creates it ready to be scheduled again.
     * @param index The index of the timer to cancel.
     */
    private void cancelTimer(int index) 
    {
        // Does nothing for a timer that is not scheduled.
        if (isScheduled(index)) 
        {
            // cancel the timer
            ConnectionDurationTimerTask connectionDurationTimerTask = (ConnectionDurationTimerTask)getTimerTask(index);
            connectionDurationTimerTask.cancel();

            // re-create the timer task
            int connectionDuration = ((Integer)requestedTimes.get(index)).intValue();
            // A cancelled task is replaced rather than reused. The new one gets the current Timer
            // and the duration originally requested.
            setTimerTask(index, new ConnectionDurationTimerTask(logger, timer, this, asynchronousExceptionHandler, connectionDuration));

            // set the schedule state
            setScheduled(index, false);
        }
    }
    
    /**
     * Returns the index for the handle provided. Throws an exception if the handle is invalid.
     * @param handle The handle returned when adding the timer.
     * @return The index for the handle provided.
     * @exception TransmissionControlException Thrown if an invalid handle is passed.
     */
    private int getIndex(Object handle) throws TransmissionControlException 
    {
        final String METHOD_NAME = "getIndex";
        
        // A handle that is not an Integer throws ClassCastException, and a null handle throws
        // NullPointerException, before any range check.
        int index = ((Integer)handle).intValue();

        if (index < 0) 
        {
        	// Tracing
        	logger.fine(CLASS_NAME, METHOD_NAME, "17052", new Object[]{handle});
            throw new TimerIndexOutOfBoundsException(index);
        } 
        else if (index >= requestedTimes.size()) 
        {
        	// Tracing
        	logger.fine(CLASS_NAME, METHOD_NAME, "17053", new Object[]{handle, new Integer(requestedTimes.size())});
            throw new TimerIndexOutOfBoundsException(index);
        } 
        else if (index >= scheduledStates.size()) 
        {
        	// Tracing
        	logger.fine(CLASS_NAME, METHOD_NAME, "17054", new Object[]{handle, new Integer(scheduledStates.size())});
            throw new TimerIndexOutOfBoundsException(index);
        } 
        else if (index >= getTimerTasksSize()) 
        {
        	// Tracing
        	logger.fine(CLASS_NAME, METHOD_NAME, "17055", new Object[]{handle, new Integer(getTimerTasksSize())});
            // Reached for a handle added after start. requestedTimes and scheduledStates hold its
            // entry, but no task exists until the next start.
            throw new TimerIndexOutOfBoundsException(index);
        } 

        return index;
    }

    /**
     * Creates the child <code>TimerTask</code>s and resets their scheduled states.
     */
    protected void startup() 
    {
        // create all the timer tasks needed to monitor
        Iterator iter = requestedTimes.iterator();
        while (iter.hasNext()) 
        {
            int connectionDuration = ((Integer)iter.next()).intValue();
            // Tasks are appended in requestedTimes order, so a task's index equals its handle.
            addTimerTask(new ConnectionDurationTimerTask(logger, timer, this, asynchronousExceptionHandler, connectionDuration));
        }

        // reset all the "in the process of being scheduled" states
        for (int i=0; i<scheduledStates.size(); ++i) 
        {
            setScheduled(i, false);
        }
    }
}
