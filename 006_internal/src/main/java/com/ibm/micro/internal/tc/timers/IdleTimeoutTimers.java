package com.ibm.micro.internal.tc.timers;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.exceptions.TimerIndexOutOfBoundsException;
import com.ibm.micro.internal.tc.timerTasks.impl.IdleTimeoutTimerTask;

import java.util.Iterator;

/**
 * Represents a set of idle timeout timers.
 */
public class IdleTimeoutTimers extends BaseTimers 
{	
	/**
     * The class name for logging and exception support.
     */
    private static final String CLASS_NAME = "com.ibm.micro.internal.tc.timers.IdleTimeoutTimers";

    /**
     * Adds an idle timeout timer.
     * @param seconds The idle timeout in seconds.
     * @exception TransmissionControlException Thrown if this object has not been initialised.
     * @return The idle timeout timer index.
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
    	logger.finer(CLASS_NAME, METHOD_NAME, "17058", new Object[] { timeout, handle });
    	
        requestedTimes.add(timeout);
        // Both lists grow together so the handle indexes each of them. A timer added after start
        // gets a task only at the next start.
        addScheduledState();
                
        return handle;
    }
    
    /**
     * Cancels an idle timeout timer.
     * @param handle The index returned when the timer is created.
     * @exception TransmissionControlException Thrown if an invalid handle is passed.
     */
    public void cancelTimer(Object handle) throws TransmissionControlException
    {
    	final String METHOD_NAME = "cancelTimer";
    	
    	checkInitialised();
    	
    	// Tracing
    	logger.finer(CLASS_NAME, METHOD_NAME, "17059", new Object[]{handle});
    	
    	// Checked after tracing, so a call made while stopped is still logged before it fails.
    	checkStarted();
    	
    	int index = getIndex(handle);
 
    	cancelTimer(index);
    }
    
    /**
     * Cancels all the idle timeout timers.
     * @exception TransmissionControlException Thrown if this object is not initialised or not started.
     */
    public void cancelTimers() throws TransmissionControlException 
    {
        final String METHOD_NAME = "cancelTimers";
        
    	checkInitialised();
    	
        // Tracing
        logger.finer(CLASS_NAME, METHOD_NAME, "17060");
        
        checkStarted();
        
        // Cancel all the timers 
        for (int index = 0; index < requestedTimes.size(); index++)
        {
	        cancelTimer(index);
        }
    }
    
    /**
     * Cancels and then schedules all the idle timeout timers.
     * @exception TransmissionControlException Thrown if this object is not initialised or not started.
     */
    public void scheduleTimers() throws TransmissionControlException 
    {
        final String METHOD_NAME = "scheduleTimers";
        
    	checkInitialised();
    	
        // Tracing
        logger.finer(CLASS_NAME, METHOD_NAME, "17061");
        
        checkStarted();
   
        // Cancelling first leaves every flag false, so the loop below restarts each timer from its
        // full timeout rather than keeping earlier deadlines.
        cancelTimers();
        
        // A timer added after start has no task until the next start, so only those with a task run.
        for (int index = 0; index < getTimerTasksSize(); index++)
        {
        	// Start a timer for each
	        if (!isScheduled(index))
	        {
	            // Fetched after cancelTimers, which swaps in new tasks for the ones it cancelled.
	            IdleTimeoutTimerTask idleTimeoutTimerTask = (IdleTimeoutTimerTask)getTimerTask(index);
	            idleTimeoutTimerTask.schedule();
	            setScheduled(index, true);
	        }
        }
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
            IdleTimeoutTimerTask idleTimeoutTimerTask = (IdleTimeoutTimerTask)getTimerTask(index);
            idleTimeoutTimerTask.cancel();

            // re-create the timer task
            int idleTimeout = ((Integer)requestedTimes.get(index)).intValue();
            // A cancelled task is replaced rather than reused. The new one gets the current Timer
            // and the timeout originally requested.
            setTimerTask(index, new IdleTimeoutTimerTask(logger, timer, this, asynchronousExceptionHandler, idleTimeout));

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
        	logger.fine(CLASS_NAME, METHOD_NAME, "17062", new Object[]{handle});
        	
            throw new TimerIndexOutOfBoundsException(index);
        }
        else if (index >= requestedTimes.size()) 
        {
        	// Tracing
        	logger.fine(CLASS_NAME, METHOD_NAME, "17063", new Object[]{handle, new Integer(requestedTimes.size())});
        	
            throw new TimerIndexOutOfBoundsException(index);
        } 
        else if (index >= scheduledStates.size()) 
        {
        	// Tracing
        	logger.fine(CLASS_NAME, METHOD_NAME, "17064", new Object[]{handle, new Integer(scheduledStates.size())});
        		
            throw new TimerIndexOutOfBoundsException(index);
        } 
        else if (index >= getTimerTasksSize()) 
        {
        	// Tracing
        	logger.fine(CLASS_NAME, METHOD_NAME, "17065", new Object[]{handle, new Integer(getTimerTasksSize())});
        	
            // Reached for a handle added after start. The other lists hold its entry, but no task
            // exists until the next start.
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
            int idleTimeout = ((Integer)iter.next()).intValue();
            // Tasks are appended in requestedTimes order, so a task's index equals its handle.
            addTimerTask(new IdleTimeoutTimerTask(logger, timer, this, asynchronousExceptionHandler, idleTimeout));
        }

        // reset all the "in the process of being scheduled" states
        for (int i = 0; i < scheduledStates.size(); ++i) 
        {
            setScheduled(i, false);
        }
    }
}
