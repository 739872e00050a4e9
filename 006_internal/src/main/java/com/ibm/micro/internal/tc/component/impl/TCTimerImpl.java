package com.ibm.micro.internal.tc.component.impl;

import com.ibm.micro.internal.tc.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.tc.TransmissionControlEventHandler;
import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.component.TCTimer;
import com.ibm.micro.internal.tc.events.TransmissionControlEvent;
import com.ibm.micro.internal.tc.exceptions.ObjectNotStartedException;
import com.ibm.micro.internal.tc.exceptions.ObjectUninitialisedException;
import com.ibm.micro.internal.tc.exceptions.TransmissionControlEventHandlerMissingException;
import com.ibm.micro.internal.tc.timers.ConnectionDurationTimers;
import com.ibm.micro.internal.tc.timers.ConnectionStartTimers;
import com.ibm.micro.internal.tc.timers.IdleTimeoutTimers;
import com.ibm.micro.internal.tc.timers.ManualIdleTimeoutTimer;
import com.ibm.micro.internal.tc.timers.ReconnectionIntervalTimers;
import com.ibm.micro.logging.Logger;

/**
 * Drives transmission control timing through five timer groups and enforces a lifecycle:
 * initialise and setEventHandler, in either order, then start. Adding timers needs only
 * initialise. Cancelling, scheduling and the notify methods also need start, and throw
 * ObjectNotStartedException otherwise.
 */
public class TCTimerImpl implements TCTimer, TransmissionControlEventHandler
{
    private final static String CLASS_NAME = "com.ibm.micro.internal.tc.component.impl.TCTimerImpl";
    Logger logger = null;

    ConnectionDurationTimers connectionDurationTimers = new ConnectionDurationTimers();
    ConnectionStartTimers connectionStartTimers = new ConnectionStartTimers();
    IdleTimeoutTimers idleTimeoutTimers = new IdleTimeoutTimers();
    ManualIdleTimeoutTimer manualIdleTimeoutTimer = new ManualIdleTimeoutTimer();
    ReconnectionIntervalTimers reconnectionIntervalTimers = new ReconnectionIntervalTimers();

    //TransmissionControlEventHandler which receives the timer events
    TransmissionControlEventHandler eventHandler = null;
    /**
     * isHandled and isInitialised are set once and never cleared; only isStarted goes back to
     * false, in stop().
     */
    boolean isHandled = false;
    boolean isInitialised = false;
    boolean isStarted = false;

    /**
     * Add a timer for the ConnectionDuration event.
     * If the ConnectionDuration event fires while the component is running then a
     * ConnectionDurationEvent will be sent to the component via the
     * TransmissionControlEventHandler interface. The component is responsibility for
     * determining if the timer has the correct handle.
     * @param timeout - the number of seconds to wait for the timer to expire
     * @return the handle associated with this timer
     * @throws TransmissionControlException
     */
    public synchronized Object addTimerConnectionDuration(int timeout) throws TransmissionControlException
    {
        // Only initialisation is required, so timers can be registered before start().
        checkInitialised();

        return connectionDurationTimers.addTimer(timeout);
    }

    /**
     * Add a timer for the ConnectionStartTime event.
     * If the ConnectionStartTime event fires while the component is running then a
     * ConnectionStartTimeEvent will be sent to the component
     * via the TransmissionControlEventHandler interface.
     * @param days - the set of days for which the ConnectionStartTime event is active
     * (day of week i.e. 1-7)
     * @param hours - the set of hours for which the ConnectionStartTime event is active
     * @param minutes - the set of minutes on which to fire the ConnectionStartTime event
     * @throws TransmissionControlException
     */
    public synchronized void addTimerConnectionStartTime(int[] days, int[] hours, int[] minutes) throws TransmissionControlException
    {
        checkInitialised();

        connectionStartTimers.addTimer(days, hours, minutes);
    }

    /**
     * Add a timer for the IdleTimeout event.
     * If the IdleTimeout event fires while the component is running an IdleTimeoutEvent
     * will be sent to the component via the TransmissionControlEventHandler interface.
     * The component is responsibility for determining if the timer has the correct
     * handle.
     * @param timeout - the number of seconds to wait for the timer to expire
     * @return the handle associated with this timer
     * @throws TransmissionControlException
     */
    public synchronized Object addTimerIdleTimeout(int timeout) throws TransmissionControlException
    {
        checkInitialised();

        return idleTimeoutTimers.addTimer(timeout);
    }

    /**
     * Add a timer for the ReconnectionInterval event.
     * If the ReconnectionInterval event fires while the component is running then a
     * ReconnectionIntervalEvent will be sent to the component via the
     * TransmissionControlEventHandler interface.
     * @param timeout - the number of minutes to wait for the timer to expire
     * @throws TransmissionControlException
     */
    public synchronized void addTimerReconnectionInterval(int timeout) throws TransmissionControlException
    {
        checkInitialised();

        reconnectionIntervalTimers.addTimer(timeout);
    }
    
    /**
     * Cancel the ConnectionDuration timer with specified handle.
     * @param handle - the handle associated with the scheduled ConnectionDuration timer
     * @throws TransmissionControlException
     */
    public synchronized void cancelTimerConnectionDuration(Object handle) throws TransmissionControlException
    {
        checkInitialised();
        checkStarted();

        connectionDurationTimers.cancelTimer(handle);
    }

    /**
     * Cancel the IdleTimeout timer with specified handle.
     * @param handle - the handle associated with the scheduled IdleTimeout timer
     * @throws TransmissionControlException
     */
    public synchronized void cancelTimerIdleTimeout(Object handle) throws TransmissionControlException
    {
        checkInitialised();
        checkStarted();

        idleTimeoutTimers.cancelTimer(handle);
    }

    /**
     * Cancel the ManualIdleTimeout timer.
     * @throws TransmissionControlException
     */
    public synchronized void cancelTimerManualIdleTimeout() throws TransmissionControlException
    {
        checkInitialised();
        checkStarted();

        manualIdleTimeoutTimer.cancelTimer();
    }

    /**
     * Passes events on to the registered event handler while the component is started.
     * @throws TransmissionControlException
     */
    public synchronized void handleEvent(TransmissionControlEvent event) throws TransmissionControlException
    {
    	// The level guard skips building the argument array and boxing the flag when that level is
    	// off.
    	if (logger.isLoggable(6))
    	logger.finer(CLASS_NAME, "handleEvent", "17031", new Object[]
    	                                                             {
    			event.getClass().getName(), new Boolean(isStarted)
    	                                                             });
        // While stopped, events are dropped silently instead of raising ObjectNotStartedException
        // as the other entry points do. The registered handler runs while this object's monitor is
        // held, so other synchronized calls on this component wait until it returns.
        if (isStarted)
            eventHandler.handleEvent(event);
    }

    /**
     * Initialise the component and its timers.
     * This method must be called before any other method of the component is invoked
     * @throws TransmissionControlException
     */
    public void initialise(Logger logger, TransmissionControlAsynchronousExceptionHandler handler) throws TransmissionControlException
    {
        // The logger is stored first because handleEvent and the notify methods log through it.
        this.logger = logger;

        connectionDurationTimers.initialise(logger, handler);
        connectionStartTimers.initialise(logger, handler);
        idleTimeoutTimers.initialise(logger, handler);
        manualIdleTimeoutTimer.initialise(logger, handler);
        reconnectionIntervalTimers.initialise(logger, handler);

        // Set only after every timer group has initialised. If one of them throws, the component
        // stays uninitialised and every checked method keeps throwing
        // ObjectUninitialisedException.
        isInitialised = true;
    }

    /**
     * Receive notification that the logical connection state has changed.
     * Connecting cancels the ReconnectionInterval timers, disconnecting schedules them.
     * @throws TransmissionControlException
     */
    public synchronized void notifyLogicallyConnectedChange(boolean state) throws TransmissionControlException
    {
        checkInitialised();

        logger.finer(CLASS_NAME, "notifyLogicallyConnectedChange", "17032",new Object[] {new Boolean(state)});


        // The notification is logged before the started check, so it still appears in the log when
        // the call then fails with ObjectNotStartedException. The other notify methods use the
        // same order.
        checkStarted();

        // Gaining the logical connection cancels the ReconnectionInterval timers, and losing it
        // schedules them.
        if (state == true)
            reconnectionIntervalTimers.cancelTimers();
        else
            reconnectionIntervalTimers.scheduleTimers();
    }

    /**
     * Receive notification that a message has been received from the underlying
     * communication layer.
     * The IdleTimeout timers are cancelled during the processing of this call.
     * @throws TransmissionControlException
     */
    public synchronized void notifyMessageReceivedEvent() throws TransmissionControlException
    {
        checkInitialised();

        logger.finer(CLASS_NAME, "notifyMessageReceivedEvent", "17033");

        checkStarted();

        // Any inbound or outbound message cancels the idle timers. Only notifyNoOutboundMessages
        // schedules them again, so they run from a report of no outbound messages until the next
        // message.
        idleTimeoutTimers.cancelTimers();
    }

    /**
     * Receive notification that a message will be sent from the queuing to the
     * communications layer.
     * The IdleTimeout timers are cancelled during the processing of this call.
     * @throws TransmissionControlException
     */
    public synchronized void notifyMessageToSendEvent() throws TransmissionControlException
    {
        checkInitialised();

        logger.finer(CLASS_NAME, "notifyMessageToSendEvent", "17034");

        checkStarted();

        idleTimeoutTimers.cancelTimers();
    }

    /**
     * Receive notification that the physical connection state has changed.
     * Nothing is done here.
     */
    public synchronized void notifyPhysicallyConnectedChange(boolean state)
    {
    }

    /**
     * Receive notification that there are no outbound messages.
     * The IdleTimeout timers are scheduled during the processing of this call.
     * @throws TransmissionControlException
     */
    public synchronized void notifyNoOutboundMessages() throws TransmissionControlException
    {
        checkInitialised();

        logger.finer(CLASS_NAME, "notifyNoOutboundMessages", "17035");

        checkStarted();

        idleTimeoutTimers.scheduleTimers();
    }

    /**
     * Schedule the ConnectionDuration timer with specified handle.
     * @param handle - the handle associated with the timer to schedule
     * @throws TransmissionControlException
     */
    public synchronized void scheduleTimerConnectionDuration(Object handle) throws TransmissionControlException
    {
        checkInitialised();
        checkStarted();

        connectionDurationTimers.scheduleTimer(handle);
    }

    /**
     * Schedule the ManualIdleTimeout timer.
     * @param timeout - the number of seconds to wait for the timer to expire
     * @throws TransmissionControlException
     */
    public synchronized void scheduleTimerManualIdleTimeout(int timeout) throws TransmissionControlException
    {
        checkInitialised();
        checkStarted();

        manualIdleTimeoutTimer.scheduleTimer(timeout);
    }

    /**
     * Sets the handler that receives the events raised by this component and its timers.
     * @param handler - the event handler used to propagate events
     */
    public void setEventHandler(TransmissionControlEventHandler handler)
    {
        // The same handler is given to each timer group as well as kept here for handleEvent.
        // isHandled records only that this method ran; the handler itself is not checked.
        eventHandler = handler;

        connectionDurationTimers.setEventHandler(handler);
        connectionStartTimers.setEventHandler(handler);
        idleTimeoutTimers.setEventHandler(handler);
        manualIdleTimeoutTimer.setEventHandler(handler);
        reconnectionIntervalTimers.setEventHandler(handler);

        isHandled = true;
    }

    /**
     * Start the component and its timers running.
     * @throws TransmissionControlException
     */
    public synchronized void start() throws TransmissionControlException
    {
        // Initialisation is checked before the handler, so a component lacking both reports
        // ObjectUninitialisedException.
        checkInitialised();
        checkHandled();

        connectionDurationTimers.start();
        connectionStartTimers.start();
        idleTimeoutTimers.start();
        manualIdleTimeoutTimer.start();
        reconnectionIntervalTimers.start();

        // Set only after all five groups have started. If one of them throws, the earlier groups
        // are already running but the component still counts as stopped.
        isStarted = true;
    }

    /**
     * Stop the component running.
     * @throws TransmissionControlException
     */
    public synchronized void stop() throws TransmissionControlException
    {
        // Needs only initialisation, not a prior start, so stop() may be called on a component
        // that is not running.
        checkInitialised();

        connectionDurationTimers.stop();
        connectionStartTimers.stop();
        idleTimeoutTimers.stop();
        manualIdleTimeoutTimer.stop();
        reconnectionIntervalTimers.stop();

        // Cleared after the groups stop, so handleEvent drops every event passed to it from here
        // on.
        isStarted = false;
    }

    private void checkHandled() throws TransmissionControlEventHandlerMissingException
    {
        if (!isHandled)
            throw new TransmissionControlEventHandlerMissingException();
    }
    private void checkInitialised() throws TransmissionControlException
    {
        if (!isInitialised)
            throw new ObjectUninitialisedException();
    }
    /**
     * The callers here always run it after checkInitialised, so an uninitialised component reports
     * that first.
     */
    private void checkStarted() throws TransmissionControlException
    {
        if (!isStarted)
            throw new ObjectNotStartedException();
    }
}
