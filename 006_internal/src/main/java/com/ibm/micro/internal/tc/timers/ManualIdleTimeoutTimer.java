package com.ibm.micro.internal.tc.timers;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.timerTasks.impl.IdleTimeoutTimerTask;

/**
 * Represents a manual idle timeout <code>Timer</code>.
 */
public class ManualIdleTimeoutTimer extends BaseTimers
{
	/**
     * The class name for logging and exception support.
     */
    private static final String CLASS_NAME = "com.ibm.micro.internal.tc.timers.ManualIdleTimeoutTimer";

    /**
     * Cancels the idle timeout timer.
     * @exception TransmissionControlException Thrown if this object is not initialised or not started.
     */
    public void cancelTimer() throws TransmissionControlException 
    {
        final String METHOD_NAME = "cancelTimer";
        
    	checkInitialised();
    	
        // Tracing
        logger.finer(CLASS_NAME, METHOD_NAME, "17066");
        
        checkStarted();
        
        // Index 0 exists once started, because startup adds the single task and its state.
        if (isScheduled(0)) 
        {
            // cancel the timer
            getTimerTask(0).cancel();

            // re-create the timer task
            setTimerTask(0, new IdleTimeoutTimerTask(logger, timer, this, asynchronousExceptionHandler));

            // set the schedule state
            setScheduled(0, false);
        }
    }
    
    /**
     * Schedules the idle timeout timer.
     * @param seconds An <code>int</code> for the seconds to set the idle timeout timer to.
     * @exception TransmissionControlException Thrown if this object is not initialised or not started.
     */
    public void scheduleTimer(int seconds) throws TransmissionControlException
    {
        final String METHOD_NAME = "scheduleTimer";
        
    	checkInitialised();
    	
        // Tracing
        logger.finer(CLASS_NAME, METHOD_NAME, "17067", new Object[]{new Integer(seconds)});
        
        checkStarted();

        if (isScheduled(0)) 
        {
            // Rescheduling replaces any pending countdown with a new one of the given seconds.
            this.cancelTimer();
        }

        IdleTimeoutTimerTask idleTimeoutTimerTask = (IdleTimeoutTimerTask)getTimerTask(0);
        idleTimeoutTimerTask.schedule(seconds);
        setScheduled(0, true);
    }
    
    /**
     * Creates the single child <code>TimerTask</code> and its scheduled state.
     */
    protected void startup() 
    {
        // Each start appends one task and one state; the class only ever uses index 0.
        addTimerTask(new IdleTimeoutTimerTask(logger, timer, this, asynchronousExceptionHandler));
        addScheduledState();
    }
}
