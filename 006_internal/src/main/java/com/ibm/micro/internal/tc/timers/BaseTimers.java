package com.ibm.micro.internal.tc.timers;

import com.ibm.micro.internal.tc.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.tc.TransmissionControlEventHandler;
import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.events.TransmissionControlEvent;
import com.ibm.micro.internal.tc.exceptions.ObjectNotStartedException;
import com.ibm.micro.internal.tc.exceptions.ObjectUninitialisedException;
import com.ibm.micro.internal.tc.exceptions.TransmissionControlEventHandlerMissingException;
import com.ibm.micro.internal.tc.timerTasks.impl.BaseTimerTask;
import com.ibm.micro.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

/**
 * Base for the timer sets. requestedTimes, scheduledStates and timerTasks are read by position, so
 * a subclass keeps the entries for one timer at the same index in each list. Requested times are
 * recorded before start, and startup builds the tasks again on every start.
 */
public abstract class BaseTimers implements TransmissionControlEventHandler 
{	
    /**
     * The class name for logging and exception support.
     */
    private static final String CLASS_NAME = "com.ibm.micro.internal.tc.timers.BaseTimers";

    /**
     * The internal <code>Logger</code>.
     */
    protected Logger logger = null;

    /**
     * The <code>Connection</code>'s <code>TransmissionControlAsynchronousExceptionHandler</code>.
     */
    protected TransmissionControlAsynchronousExceptionHandler asynchronousExceptionHandler = null;
    
    /**
     * The <code>TransmissionControlEventHandler</code> that this class will propogate events to.
     */
    private TransmissionControlEventHandler eventHandler = null;

    /**
     * Flag specifying whether or not the <code>TransmissionControlEventHandler</code> has been set.
     */
    private boolean isHandled = false;

    /**
     * Flag specifying whether or not this object has been initialised.
     */
    private boolean isInitialised = false;
    
    /**
     * The <code>ArrayList</code> of scheduled <code>java.util.TimerTask</code>s.
     */
    private ArrayList timerTasks = new ArrayList();

    /**
     * Internal representation of the {@link Timer} thread.
     */
    protected Timer timer;

    /**
     * Flag specifying whether or not the timers have been started.
     */
    protected boolean isStarted = false;

    /**
     * {@link ArrayList} of the requested time values.
     */
    protected ArrayList requestedTimes = new ArrayList();
  
    /**
     * {@link ArrayList} of the timer tasks scheduled states.
     */
    protected ArrayList scheduledStates = new ArrayList();

    /**
     * Attempts to create and start any child <code>TimerTask</code>s.
     * @exception TransmissionControlException Occurs when we fail to start up any timers.
     */
    protected abstract void startup() throws TransmissionControlException;

    /**
     * This method PROPAGATES events it has been handed to the nominated <code>TransmissionControlEventHandler</code>.
     * @param event The <code>TransmissionControlEvent</code> that we are being handed.
     * @exception TransmissionControlException
     */
    public final void handleEvent(TransmissionControlEvent event) throws TransmissionControlException
    {	
    	// Requires initialise to have run first, since the logger is used without a null check.
    	final String METHOD_NAME = "handleEvent";

    	 // Tracing
    	if (logger.isLoggable(6))
        {
    		logger.finer(CLASS_NAME, METHOD_NAME, "17046", new Object[] { event.getClass().getName(), new Boolean(isStarted) });
        }
        
        // Events that arrive while not started, such as from a task firing during stop, are
        // dropped rather than passed on.
        if (isStarted)
        {
            eventHandler.handleEvent(event);
        }
    }

    /**
     * Initialises the timer object.
     * @param logger The <code>Logger</code> object.
     * @param asynchronousExceptionHandler The <code>TransmissionControlAsynchronousExceptionHandler</code>.
     */
    public final void initialise(Logger logger, TransmissionControlAsynchronousExceptionHandler asynchronousExceptionHandler) 
    {
        this.logger = logger;
        this.asynchronousExceptionHandler = asynchronousExceptionHandler;
        // The arguments are not checked; the flag only records that this call was made.
        isInitialised = true;
    }

    /**
     * Sets the <code>TransmissionControlEventHandler</code> that this class will propogate events to.
     * @param eventHandler The nominated <code>TransmissionControlEventHandler</code>.
     */
    public void setEventHandler(TransmissionControlEventHandler eventHandler)
    {
        this.eventHandler = eventHandler;
        // start throws until this has been called.
        isHandled = true;
    }

    /**
     * Starts up the timers.
     * @exception TransmissionControlException
     */
    public void start() throws TransmissionControlException 
    {
        // Ensure we are initialised
        checkInitialised();

        // Tracing
        logger.finer(CLASS_NAME, "start", "17047");

        // Ensure we have been handed an event handler
        checkHandled();

        // Reset the state of all the timers handled by this class.
        this.reset();

        // Attempt to create a timer object
        timer = new Timer();

        // Attempt to startup the timer object
        this.startup();

        // Set only after startup returns, so a failing startup leaves the object stopped. Earlier
        // in start, reset runs first so the previous Timer and its tasks are cancelled. The new
        // Timer is created before startup because subclasses hand timer to every task they build.
        isStarted = true;
    }

    /**
     * Cancels all timers in a running state
     * @exception TransmissionControlException
     */
    public void stop() throws TransmissionControlException 
    {
    	// Ensure we are initialised
    	checkInitialised();
    	
        // Tracing
        logger.finer(CLASS_NAME, "stop", "17048");
        
        // Reset the state of all the timers handled by this class.
        this.reset();
        
        // The requested times and states are discarded, so timers must be added again before the
        // next start, and handles returned earlier no longer refer to anything. reset runs before
        // this because it walks scheduledStates.
        requestedTimes.removeAll(requestedTimes);
        scheduledStates.removeAll(scheduledStates);

        isStarted = false;
    }

    /**
     * Resets the internal state of the timers.
     */
    private void reset() 
    {
        // cancel all timer tasks
        Iterator iter = timerTasks.iterator();
        // Each task is cancelled before it is dropped, so it cannot fire after the list is
        // emptied.
        while (iter.hasNext()) 
        {
            BaseTimerTask timerTask = (BaseTimerTask) iter.next();
            timerTask.cancel();

            // remove the task as it's no longer needed or valid
            iter.remove();
        }
        timerTasks.removeAll(timerTasks);

        if (null != timer) 
        {
            // A cancelled Timer cannot accept new tasks, which is why start always creates a fresh
            // one.
            timer.cancel();
            timer = null;
        }

        // reset all the "in the process of being scheduled" states
        for (int i=0; i<scheduledStates.size(); ++i) 
        {
            // The entries are kept so indexes stay valid across a restart; only the flags are
            // cleared.
            this.setScheduled(i, false);
        }
    }

    /**
     * Adds a scheduling state for a timer task.
     */
    protected void addScheduledState() 
    {
        // One entry per timer, appended so its index matches that timer's requestedTimes index.
        scheduledStates.add(new Boolean(false));
    }

    /**
     * Adds a timer task to the internal list.
     * @param timerTask The <code>BaseTimerTask</code> we want to add.
     */
    protected void addTimerTask(BaseTimerTask timerTask) 
    {
        timerTasks.add(timerTask);
    }

    /**
     * Tests that we have been handed a <code>TransmissionControlEvenetHandler</code>.
     * @exception TransmissionControlException Thrown if we haven't been handed a <code>TransmissionControlEvenetHandler</code>.
     */
    protected final void checkHandled() throws TransmissionControlException 
    {
        if (!isHandled)
        {
            throw new TransmissionControlEventHandlerMissingException();
        }
    }

    /**
     * Tests that this object has been initialised.
     * @exception TransmissionControlException Thrown if we this object has not been initialised.
     */
    protected final void checkInitialised() throws TransmissionControlException 
    {
        if (!isInitialised)
        {
            throw new ObjectUninitialisedException();
        }
    }

    /**
     * Ensures that this object has been started.
     * @exception TransmissionControlException Thrown if this object is not started.
     */
    protected final void checkStarted() throws TransmissionControlException 
    {
        if (!isStarted)
        {
            throw new ObjectNotStartedException();
        }
    }

    /**
     * Get the <code>BaseTimerTask</code> associated with the index.
     * @param index The specified index.
     * @return The <code>BaseTimerTask</code> associated with the index.
     */
    protected BaseTimerTask getTimerTask(int index) 
    {
        // An index that startup has not yet filled raises IndexOutOfBoundsException from the list.
        return (BaseTimerTask) timerTasks.get(index);
    }

    /**
     * Returns the size of the <code>TimerTask</code> list.
     * @return The size of the <code>TimerTask</code> list.
     */
    protected int getTimerTasksSize() 
    {
        return timerTasks.size();
    }

    /**
     * Returns whether or not the <code>TimerTask</code> is scheduled.
     * @param index The index of this <code>TimerTask</code>.
     * @return Whether or not the <code>TimerTask</code> is scheduled.
     */
    protected boolean isScheduled(int index) 
    {
        // Throws IndexOutOfBoundsException for an index that has no state added.
        return ((Boolean) scheduledStates.get(index)).booleanValue();
    }

    /**
     * Sets whether or not the <code>TimerTask</code> is scheduled.
     * @param index The index of this <code>TimerTask</code>.
     * @param isScheduled Whether or not the <code>TimerTask</code> is to be scheduled.
     */
    protected void setScheduled(int index, boolean isScheduled) 
    {
        scheduledStates.set(index, new Boolean(isScheduled));
    }

    /**
     * Sets the <code>TimerTask</code> associated with the index.
     * @param index The specified index.
     * @param timerTask The <code>BaseTimerTask</code> to store at the index.
     */
    protected void setTimerTask(int index, BaseTimerTask timerTask) 
    {
        timerTasks.set(index, timerTask);
    }
}
