package com.ibm.micro.internal.tc;

import com.ibm.micro.logging.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class used to implement the various TC timers
 *
 */
public class TCTimers {

	/** Class name for logging */
    private static final String CLASS_NAME = "com.ibm.micro.internal.tc.TCTimers";


    /** Connection duration */
    private static final int TYPE_CONNECTION_DURATION = 0;
    /** Connection start */
    private static final int TYPE_CONNECTION_START = 1;
    /** Manual override connection retry interval */
    private static final int TYPE_CONNECTION_RETRY_INTERVAL_MANUAL_OVERRIDE = 2;
    /** Manual override connection retry duration */
    private static final int TYPE_CONNECTION_RETRY_DURATION_MANUAL_OVERRIDE = 3;
    /** Policy connection retry interval */
    private static final int TYPE_CONNECTION_RETRY_INTERVAL_POLICY = 4;
    /** Policy connection retry duration */
    private static final int TYPE_CONNECTION_RETRY_DURATION_POLICY = 5;
    /** Manual override connection idle timeout */
    private static final int TYPE_IDLE_TIMEOUT_MANUAL_OVERRIDE = 6;
    /** Policy connection idle timeout */
    private static final int TYPE_IDLE_TIMEOUT_POLICY = 7;
    /** Reconnection interval */
    private static final int TYPE_RECONNECTION_INTERVAL = 8;


    /**
     * Handle a timer task
     */
    static class TCTimerTask extends TimerTask {
        
    	/** Timer */
    	private final TCTimers timers;
        
    	/** Task type */
        private final int type;
        
        /** TC timers */
        private final TCTimers tcTimers;

        TCTimerTask(TCTimers timers, int type, TCTimers tcTimers){
        	this.timers = timers;
        	this.type = type;
            this.tcTimers = tcTimers;
        }

        /**
         * Initiate the task
         */
        public void run() {
            // Dispatches by type through tcTimers on the Timer's own thread.
            tcTimers.handleTimerEvent(type);
        }
    }

    /** Number of milliseconds in a connection duration */
    private static long MILLISECONDS_IN_CONNECTION_DURATION = 1000L;
    
    /** Number of milliseconds in a connection retry interval */
    private static long MILLISECONDS_IN_CONNECTION_RETRY_INTERVAL = 1000L;
    
    /** Number of milliseconds in a connection retry duration */
    private static long MILLISECONDS_IN_CONNECTION_RETRY_DURATION = 60000L;
    
    /** Number of milliseconds in an idle timeout */
    private static long MILLISECONDS_IN_IDLE_TIMEOUT = 1000L;
    
    /** Number of milliseconds in a reconnection interval */
    private static long MILLISECONDS_IN_RECONNECTION_INTERVAL = 60000L;
    
    /** Number of milliseconds in a week */
    private static long WEEK_PERIOD_IN_MILLISECONDS = 7*24*60*60*1000L;

    /** Every day of the week */
    private static int[] EVERY_DAY = {1, 2, 3, 4, 5, 6, 7};
    
    /** Every hour of the day */
    private static int[] EVERY_HOUR = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
    
    /** Every minute of the hour */
    private static int[] EVERY_MINUTE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                                         20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
                                         40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59};


    /** Logger */
    private Logger logger = null;

    /** Whether the timers have been started */
    private boolean isStarted = false;

    /** Whether the timers have been stopped */
    private boolean isStopped = true;

    /** Whether the TC client wants the connection retry timers to run */
    private final boolean wantsConnectionRetryTimers;
    
    /** TC manager */
    private final TCManager tcManager;

    /** Connection duration timer */
    private Timer connectionDurationTimer = null;
    
    /** Connection start timer */
    private Timer connectionStartTimer = null;
   
    /** Policy idle timeout timer */
    private Timer policyIdleTimeoutTimer = null;
    
    /** Manual override idle timeout timer */
    private Timer manualOverrideIdleTimeoutTimer = null;
   
    /** Reconnection interval timer */
    private Timer reconnectionIntervalTimer = null;
    
    /** Policy connection retry interval timer */
    private Timer policyConnectionRetryIntervalTimer = null;
    
    /** Policy connection retry duration timer */
    private Timer policyConnectionRetryDurationTimer = null;
    
    /** Manual override connection retry interval timer */
    private Timer manualOverrideConnectionRetryIntervalTimer = null;
    
    /** Manual override connection retry duration timer */
    private Timer manualOverrideConnectionRetryDurationTimer = null;

    /** Connection duration task */
    private TCTimers.TCTimerTask connectionDurationTimerTask = null;
    
    /** Connection start tasks */
    private TCTimers.TCTimerTask[] connectionStartTimerTasks = null;
    
    /** Policy idle timeout task */
    private TCTimers.TCTimerTask policyIdleTimeoutTimerTask = null;
    
    /** Manual override connection idle timeout task */
    private TCTimers.TCTimerTask manualOverrideIdleTimeoutTimerTask = null;
    
    /** Reconnection interval task */
    private TCTimers.TCTimerTask reconnectionIntervalTimerTask = null;
    
    /** Policy connection retry interval task */
    private TCTimers.TCTimerTask policyConnectionRetryIntervalTimerTask = null;
    
    /** Policy connection retry duration timer task */
    private TCTimers.TCTimerTask policyConnectionRetryDurationTimerTask = null;
    
    /** Manual override connection retry interval timer task */
    private TCTimers.TCTimerTask manualOverrideConnectionRetryIntervalTimerTask = null;
    
    /** Manual override connection retry duration timer task */
    private TCTimers.TCTimerTask manualOverrideConnectionRetryDurationTimerTask = null;

    /** Whether an idle timeout for a manual override has been scheduled */
    private boolean isScheduleManualOverrideIdleTimeout = false;

    /** State update mutex */
    private final Object stateUpdateMutex = new Object();
		
    /** Policy connection retry interval seconds */
    private int policyConnectionRetryIntervalSeconds;
    
    /** Policy connection retry duration minutes */
    private int policyConnectionRetryDurationMinutes;
    
    /** Manual override connection retry interval seconds */
    private int manualOverrideConnectionRetryIntervalSeconds;
    
    /** Manual override connection retry duration minutes */
    private int manualOverrideConnectionRetryDurationMinutes;
    
    /** Manual override idle timeout seconds */
    private int manualOverrideIdleTimeoutSeconds;
    
    /** Policy idle timeout seconds */
    private int policyIdleTimeoutSeconds;
    
    /** Connection duration seconds */
    private int connectionDurationSeconds;
    
    /** Connection start time days of week */
    private int[] connectDaysOfWeek;
    
    /** Connection start time hours */
    private int[] connectHours;

    /** Connection start time minutes */
    private int[] connectMinutes;
    
    /** Reconnection interval minutes */
    private int reconnectionIntervalMinutes;
   
    
    /**
     * Constructor
     * 
     * @param logger
     * @param tcManager
     * @param wantsConnectionRetryTimers Whether the TC client wants the connection retry timers to be run or not
     */
    public TCTimers(Logger logger, TCManager tcManager, boolean wantsConnectionRetryTimers) {
        this.logger = logger;
        this.tcManager = tcManager;
        // Fixed for the lifetime of this object, and it decides whether any retry timers are
        // created, scheduled or cancelled.
        this.wantsConnectionRetryTimers = wantsConnectionRetryTimers;
    }

    /**
     * @param fromDate The date from which to calculate the start date
     * @param connectDayOfWeek
     * @param connectHour
     * @param connectMinute
     * @return the date representing the next time to connect
     */
    private Date calculateStartTime(Calendar fromDate, int connectDayOfWeek, int connectHour, int connectMinute) {

        // Works on a copy so fromDate is left unchanged. Seconds are zeroed and the day, hour and
        // minute are shifted by their differences from fromDate. For example, if fromDate is
        // Wednesday (day 4) 10:30:15 and the target is Monday (day 2) 09:00, the result is shifted
        // by -2 days, -1 hour and -30 minutes to Monday 09:00:00 of the same week.
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(fromDate.getTime());
        
        startTime.set(Calendar.SECOND, 0);
        startTime.add(Calendar.DATE, connectDayOfWeek - fromDate.get(Calendar.DAY_OF_WEEK));
        startTime.add(Calendar.HOUR, connectHour - fromDate.get(Calendar.HOUR_OF_DAY));
        startTime.add(Calendar.MINUTE, connectMinute - fromDate.get(Calendar.MINUTE));

        // A slot already passed this week moves on by 7 days, so the Monday example becomes next
        // Monday 09:00. Because seconds are zeroed, a target in the current minute also moves a
        // week out: from 10:30:15, a target of 10:30 gives 10:30:00, which is before fromDate.
        if (startTime.before(fromDate)) {
            startTime.add(Calendar.DATE, 7);
        }

        return startTime.getTime();
    }

    /**
     * Cancel the connection duration timer task
     */
    private void cancelConnectionDuration() {
        // Stores the fresh task, so a later schedule of this type can succeed.
        this.connectionDurationTimerTask = cancelTimerTask(this.connectionDurationTimerTask, TYPE_CONNECTION_DURATION);
    }

    /**
     * Cancel the manual override connection retry duration timer task
     */
    private void cancelManualOverrideConnectionRetryDuration() {
        this.manualOverrideConnectionRetryDurationTimerTask = cancelTimerTask(this.manualOverrideConnectionRetryDurationTimerTask, TYPE_CONNECTION_RETRY_DURATION_MANUAL_OVERRIDE);
    }

    /**
     * Cancel the manual override connection retry interval timer task
     */
    private void cancelManualOverrideConnectionRetryInterval() {
        this.manualOverrideConnectionRetryIntervalTimerTask = cancelTimerTask(this.manualOverrideConnectionRetryIntervalTimerTask, TYPE_CONNECTION_RETRY_INTERVAL_MANUAL_OVERRIDE);
    }

    /**
     * Cancel the manual override idle timeout timer task
     */
    private void cancelManualOverrideIdleTimeout() {
        this.manualOverrideIdleTimeoutTimerTask = cancelTimerTask(this.manualOverrideIdleTimeoutTimerTask, TYPE_IDLE_TIMEOUT_MANUAL_OVERRIDE);
    }
    
    /**
     * Cancel the Policy connection retry duration timer task
     */
    private void cancelPolicyConnectionRetryDuration() {
        this.policyConnectionRetryDurationTimerTask = cancelTimerTask(this.policyConnectionRetryDurationTimerTask, TYPE_CONNECTION_RETRY_DURATION_POLICY);
    }

    /**
     * Cancel the Policy connection retry interval timer task
     */
    private void cancelPolicyConnectionRetryInterval() {
        this.policyConnectionRetryIntervalTimerTask = cancelTimerTask(this.policyConnectionRetryIntervalTimerTask, TYPE_CONNECTION_RETRY_INTERVAL_POLICY);
    }
    
    /**
     * Cancel the Policy idle timeout timer task
     */
	private void cancelPolicyIdleTimeout() {
        this.policyIdleTimeoutTimerTask = cancelTimerTask(this.policyIdleTimeoutTimerTask, TYPE_IDLE_TIMEOUT_POLICY);
    }

    /**
     * Cancel the reconnection interval timer task
     */
    private void cancelReconnectionInterval() {
        this.reconnectionIntervalTimerTask = cancelTimerTask(this.reconnectionIntervalTimerTask, TYPE_RECONNECTION_INTERVAL);
    }
    
    /**
     * Cancel the reconnection interval timer task
     */
    private void cancelReconnectionIntervalTimer() {
        // Same effect as cancelReconnectionInterval.
        this.reconnectionIntervalTimerTask = cancelTimerTask(this.reconnectionIntervalTimerTask, TYPE_RECONNECTION_INTERVAL);
    }

    /**
     * Cancel a timer task
     * 
     * Once canceled a TimerTask cannot be scheduled, so we create a new TimerTask.
     * 
     * @param oldTimerTask The TimerTask to cancel
     * @param type The task type
     * @return The new TimerTask
     */
    private TCTimers.TCTimerTask cancelTimerTask(TCTimers.TCTimerTask oldTimerTask, int type) {
        // A null task is returned unchanged, so a type that was never configured stays
        // unconfigured. The replacement task can be scheduled, while the cancelled one never can.
        if (null != oldTimerTask) {
            oldTimerTask.cancel();
            // We cancelled the timer task (presumably in order to cancel the timer!)
            // so we must recreate the timer task in order to reschedule it again
            oldTimerTask = new TCTimers.TCTimerTask(this, type, this);
        }
        return oldTimerTask;
    }

    /**
     * Handle a fatal error
     * @param e
     * @param methodName
     * @param stackTrace
     */
    private void fatalError(TCException e, String methodName, String stackTrace) {
        // Stops all timers before handing the exception to the manager, so no further timer events
        // are dispatched.
        this.logger.fine(CLASS_NAME, "fatalError", "17130", new Object[] { new Integer(e.getType()), methodName, stackTrace });
        stop();
        this.tcManager.handleTimerException(e);
    }
    
    /**
     * Return a 'friendly' textual representation of the specified type
     * @param type
     * @return representation
     */
    private static String typeAsString(int type) {
        
        switch (type) {
        case TYPE_CONNECTION_DURATION:
            return "CONNECTION_DURATION";
        case TYPE_CONNECTION_START:
            return "CONNECTION_START";
        case TYPE_CONNECTION_RETRY_INTERVAL_MANUAL_OVERRIDE:
            return "CONNECTION_RETRY_INTERVAL_MANUAL_OVERRIDE";
        case TYPE_CONNECTION_RETRY_DURATION_MANUAL_OVERRIDE:
            return "CONNECTION_RETRY_DURATION_MANUAL_OVERRIDE";
        case TYPE_CONNECTION_RETRY_INTERVAL_POLICY:
            return "CONNECTION_RETRY_INTERVAL_POLICY";
        case TYPE_CONNECTION_RETRY_DURATION_POLICY:
            return "CONNECTION_RETRY_DURATION_POLICY";
        case TYPE_IDLE_TIMEOUT_MANUAL_OVERRIDE:
            return "IDLE_TIMEOUT_MANUAL_OVERRIDE";
        case TYPE_IDLE_TIMEOUT_POLICY:
            return "IDLE_TIMEOUT_POLICY";
        case TYPE_RECONNECTION_INTERVAL:
            return "RECONNECTION_INTERVAL";
        default:
            // For example, type 9 gives "UNKNOWN(9)".
            return new StringBuffer().append("UNKNOWN(").append(type).append(")").toString();
        }
    }

    /**
     * Handle a timer event
     * @param type
     */
    private void handleTimerEvent(int type) {
        
        // Runs on the Timer thread. The mutex serialises the callback with the notify methods. The
        // isStarted check drops events that fire after stop or before start has finished, and
        // unknown types are ignored. Callbacks run while the lock is held, and Java monitors are
        // reentrant, so a callback may call back into the notify methods on the same thread.
        synchronized (this.stateUpdateMutex) {
            
            if (this.isStarted) {
            
                switch (type) {
                case TYPE_CONNECTION_DURATION:
                    this.tcManager.handleConnectionDurationOver();
                    break;
                    
                case TYPE_CONNECTION_START:
                    this.tcManager.handleConnectionStart();
                    break;
                    
                case TYPE_CONNECTION_RETRY_INTERVAL_MANUAL_OVERRIDE:
                    this.tcManager.handleManualOverrideConnectionRetryInterval();
                    break;
                    
                case TYPE_CONNECTION_RETRY_DURATION_MANUAL_OVERRIDE:
                    this.tcManager.handleManualOverrideConnectionRetryDuration();
                    break;
                    
                case TYPE_CONNECTION_RETRY_INTERVAL_POLICY:
                    this.tcManager.handlePolicyConnectionRetryInterval();
                    break;
                    
                case TYPE_CONNECTION_RETRY_DURATION_POLICY:
                    this.tcManager.handlePolicyConnectionRetryDuration();
                    break;
                    
                case TYPE_IDLE_TIMEOUT_MANUAL_OVERRIDE:
                    this.tcManager.handleManualOverrideIdleTimeout();
                    break;
                    
                case TYPE_IDLE_TIMEOUT_POLICY:
                    this.tcManager.handlePolicyIdleTimeout();
                    break;
                
                case TYPE_RECONNECTION_INTERVAL:
                    this.tcManager.handleReconnectionInterval();
                    break;
                }
                
            }
        }
    }

    /**
     * Call when the TC client is connected
     * 
     * @throws TCException
     */
    public void notifyConnected() throws TCException {
        synchronized (this.stateUpdateMutex) {
            if (this.isStarted) {
                // Idle countdowns begin on connect. The override countdown is armed only when
                // notifyTransmitStart(int, int, int) has created its timer.
                schedulePolicyIdleTimeout();
                scheduleManualOverrideIdleTimeout();
                if (this.wantsConnectionRetryTimers) {
                    // The connection succeeded, so pending retry waits and retry limits are
                    // cancelled.
                    cancelPolicyConnectionRetryInterval();
                    cancelPolicyConnectionRetryDuration();
                    cancelManualOverrideConnectionRetryInterval();
                    cancelManualOverrideConnectionRetryDuration();
                }
            }
        }
    }

    /**
     * Call when the TC client is disconnected
     * 
     * @throws TCException
     */
    public void notifyDisconnected() throws TCException {
        
        synchronized (this.stateUpdateMutex) {
            if (this.isStarted) {
                
                // Starts the wait before the next reconnection attempt.
                scheduleReconnectionIntervalTimer();
                
                if (this.wantsConnectionRetryTimers) {
                    cancelPolicyConnectionRetryInterval();
                    cancelPolicyConnectionRetryDuration();
                    cancelManualOverrideConnectionRetryInterval();
                    cancelManualOverrideConnectionRetryDuration();
                }
            }
        }
    }

    /**
     * Call when the TC client is disconnected abnormally
     * 
     * @throws TCException
     */
    public void notifyDisconnectedAbnormally() throws TCException {
        
        synchronized (this.stateUpdateMutex) {
            if (this.isStarted) {
                
                // With no connection there is nothing to be idle, while retry waits and limits
                // begin.
                cancelPolicyIdleTimeout();
                
                if (this.wantsConnectionRetryTimers) {
                    schedulePolicyConnectionRetryInterval();
                    schedulePolicyConnectionRetryDuration();
                    scheduleManualOverrideConnectionRetryInterval();
                    scheduleManualOverrideConnectionRetryDuration();
                }
            }
        }
    }

    /**
     * Call when the TC client is logically connected
     * 
     * @throws TCException
     */
    public void notifyLogicalConnect() throws TCException {
        
        synchronized (this.stateUpdateMutex) {
            
            if (this.isStarted) {
            
                // A logical connect ends the reconnection wait and starts the connection duration
                // countdown.
                cancelReconnectionIntervalTimer();
                scheduleConnectionDuration();
            }
        }
    }

    /**
     * Call when the TC client is logically disconnected
     */
    public void notifyLogicalDisconnect() {
        
        synchronized (this.stateUpdateMutex) {
            
            if (this.isStarted) {
            
                // A logical disconnect ends both the duration countdown and the policy idle
                // countdown.
                cancelConnectionDuration();
    
                cancelPolicyIdleTimeout();
            }
        }
    }

    /**
     * Call when sincere message activity takes place i.e. when anything other than pings are sent or received
     * 
     * @throws TCException
     */
    public void notifyMessageActivity() throws TCException {
        
        synchronized (this.stateUpdateMutex) {
            
            if (this.isStarted) {
            
                // Cancelling first is required, because the current task is still scheduled and
                // Timer would refuse it. The cancel and reschedule pair restarts the idle
                // countdown.
                cancelPolicyIdleTimeout();
                schedulePolicyIdleTimeout();
                
                // The override countdown is restarted only when scheduleManualOverrideIdleTimeout
                // has actually armed it.
                if (this.isScheduleManualOverrideIdleTimeout) {
                    cancelManualOverrideIdleTimeout();
                    scheduleManualOverrideIdleTimeout();
                }
            }
        }
    }
    
    /**
     * Call when the connections should be considered to be transmitting as per policy
     */
    public void notifyTransmitAsPolicy() {
        
        synchronized (this.stateUpdateMutex) {
        
            if (this.isStarted) {
                
                // Returning to policy ends any manual override idle timeout and override retries.
                stopManualOverrideIdleTimeout();
                if (this.wantsConnectionRetryTimers) {
                    stopManualOverrideConnectionRetry();
                }
            }
        }
    }
    
    /**
     * Call when the connection should be considered to be disconnected i.e. when the 'on' time has elapsed but in order to transmit
     * the TC client must reconnect
     */
    public void notifyTransmitStart() {
        
        synchronized (this.stateUpdateMutex) {
        
            if (this.isStarted) {
                
                // Same effect as notifyTransmitAsPolicy: the manual override timers are stopped.
                stopManualOverrideIdleTimeout();
                if (this.wantsConnectionRetryTimers) {
                    stopManualOverrideConnectionRetry();
                }
            }
        }
        
    }

    /**
     * Call when the a manual override must be implemented
     * 
     * @param connectionRetryInterval
     * @param connectionRetryDuration
     * @param idleTimeout
     */
    public void notifyTransmitStart(int connectionRetryInterval, int connectionRetryDuration, int idleTimeout) {
        synchronized (this.stateUpdateMutex) {
        
            if (this.isStarted) {
                
                // Cancel the idle timeout and reschedule using the new idle timeout
                if (Constants.IDLE_TIMEOUT_NEVER != this.manualOverrideIdleTimeoutSeconds) {
                    cancelManualOverrideIdleTimeout();
                }
                
                // Override retry values are stored only when retry timers are wanted.
                if (this.wantsConnectionRetryTimers) {
                    this.manualOverrideConnectionRetryIntervalSeconds = connectionRetryInterval;
                    this.manualOverrideConnectionRetryDurationMinutes = connectionRetryDuration;
                    // The override retry timers are created here, as the idle timer is below.
                    if (null == this.manualOverrideConnectionRetryIntervalTimer) {
                        this.manualOverrideConnectionRetryIntervalTimer = new Timer();
                        this.manualOverrideConnectionRetryIntervalTimerTask = new TCTimers.TCTimerTask(this, TYPE_CONNECTION_RETRY_INTERVAL_MANUAL_OVERRIDE, this);
                    }
                    if (null == this.manualOverrideConnectionRetryDurationTimer) {
                        this.manualOverrideConnectionRetryDurationTimer = new Timer();
                        this.manualOverrideConnectionRetryDurationTimerTask = new TCTimers.TCTimerTask(this, TYPE_CONNECTION_RETRY_DURATION_MANUAL_OVERRIDE, this);
                    }
                }
                
                // Stored even when it is -1, so a later call knows whether a task is pending and
                // must be cancelled.
                this.manualOverrideIdleTimeoutSeconds = idleTimeout;
    
                // If the idle timeout is not the disabled reset-required value and the idle timer has not yet been created
                // Then initialise the idle timeout timer/task
                if ((Constants.IDLE_TIMEOUT_NEVER != this.manualOverrideIdleTimeoutSeconds) && (null == this.manualOverrideIdleTimeoutTimer)) {
                    this.manualOverrideIdleTimeoutTimer = new Timer();
                    this.manualOverrideIdleTimeoutTimerTask = new TCTimers.TCTimerTask(this, TYPE_IDLE_TIMEOUT_MANUAL_OVERRIDE, this);
                }
            }
        }
    }

    /**
     * Call when transmission ends
     */
    public void notifyTransmitStop() {

        synchronized (this.stateUpdateMutex) {
            
            if (this.isStarted) {
            
                // Only the override idle timeout ends here, and override retry timers are left as
                // they are.
                stopManualOverrideIdleTimeout();
            }
        }
    }
    
    /**
     * Schedule the given task to run with a given period
     * @param timer
     * @param task
     * @param time
     * @param period
     * @param type
     * @return the new TimerTask
     * @throws TCException
     */
    private TCTimers.TCTimerTask schedule(Timer timer, TCTimers.TCTimerTask task, Date time, long period, int type) throws TCException {
        final String METHOD_NAME = "schedule";
        
        try {
            // scheduleAtFixedRate throws IllegalArgumentException for a negative start time or a
            // non-positive period, and IllegalStateException if the task was already scheduled or
            // cancelled. Only the second gets one retry, with a fresh task. Callers must store the
            // returned task, because it may be a replacement for the one passed in.
            timer.scheduleAtFixedRate(task, time, period);
        } catch (IllegalArgumentException e) {
            this.logger.fine(CLASS_NAME, METHOD_NAME, "17131", new Object[] { e.getLocalizedMessage(), typeAsString(type) });
            throw TCException.newTimerException(typeAsString(type), e);
        } catch (IllegalStateException e) {
            this.logger.fine(CLASS_NAME, METHOD_NAME, "17132", new Object[] { e.getLocalizedMessage(), typeAsString(type) });
    
            // It's possible that we cancelled the timer task (presumably in order to cancel the timer!)
            // so we must recreate the timer task in order to reschedule it again
            task = cancelTimerTask(task, type);
            
            try {
                // Same arguments as the first attempt, with a fresh task, so a second failure
                // means the timer itself cannot accept tasks.
                timer.scheduleAtFixedRate(task, time, period);
            } catch (IllegalStateException e2) {
                this.logger.fine(CLASS_NAME, METHOD_NAME, "17136", new Object[] { e2.getLocalizedMessage(), typeAsString(type) });
                throw TCException.newTimerException(typeAsString(type), e2);
            }
        }

        return task;
    }

    /**
     * Schedule the given task to run in the given delay
     * @param timer
     * @param task
     * @param delay
     * @param type
     * @return newly created task
     * @throws TCException
     */
    private TCTimers.TCTimerTask schedule(Timer timer, TCTimers.TCTimerTask task, long delay, int type) throws TCException {
        final String METHOD_NAME = "schedule";

        try {
            // Timer.schedule throws IllegalArgumentException for a negative delay and
            // IllegalStateException for an already scheduled or cancelled task. As with the
            // fixed-rate version, the caller must keep the returned task.
            timer.schedule(task, delay);
        } catch (IllegalArgumentException e) {
            this.logger.fine(CLASS_NAME, METHOD_NAME, "17133", new Object[] { e.getLocalizedMessage(), typeAsString(type) });
            throw TCException.newTimerException(typeAsString(type), e);
        } catch (IllegalStateException e) {
            this.logger.fine(CLASS_NAME, METHOD_NAME, "17134", new Object[] { e.getLocalizedMessage(), typeAsString(type) });
    
            // It's possible that we cancelled the timer task (presumably in order to cancel the timer!)
            // so we must recreate the timer task in order to reschedule it again
            task = cancelTimerTask(task, type);
            
            try {
                // Same arguments as the first attempt, with a fresh task, so a second failure
                // means the timer itself cannot accept tasks.
                timer.schedule(task, delay);
            } catch (IllegalStateException e2) {
                this.logger.fine(CLASS_NAME, METHOD_NAME, "17135", new Object[] { e2.getLocalizedMessage(), typeAsString(type) });
                throw TCException.newTimerException(typeAsString(type), e2);
            }
        }
        
        return task;
    }

    /**
     * Schedule the timer task that deals with the end of the connection duration
     * @throws TCException
     */
    private void scheduleConnectionDuration() throws TCException {
                 
        if ((null != this.connectionDurationTimer) && (Constants.CONNECTION_DURATION_NONE != this.connectionDurationSeconds)) {
            // -1 disables the connection duration. The product is computed in long because the
            // constant is long, so 90 seconds gives 90000 ms with no int overflow.
            this.connectionDurationTimerTask = schedule(this.connectionDurationTimer, this.connectionDurationTimerTask, this.connectionDurationSeconds * MILLISECONDS_IN_CONNECTION_DURATION, TYPE_CONNECTION_DURATION);
        }
    }

    /**
     * Schedule the weekly timer tasks that deal with the connection start times
     * @throws TCException
     */
    private void scheduleConnectionStart() throws TCException {
        
        if ((null != this.connectionStartTimer) && (null != this.connectionStartTimerTasks)) {
           
            Calendar now = Calendar.getInstance();
            
            int i = 0;
            for (int day=0; day<this.connectDaysOfWeek.length; day++) {
                for (int hour=0; hour<this.connectHours.length; hour++) {
                    for (int minute=0; minute<this.connectMinutes.length; minute++) {
                        // The index i walks the same day, hour, minute order that
                        // setConnectionStartTime used to fill the array, so each slot reuses its
                        // own task. Every slot is computed from the single snapshot now and then
                        // repeats weekly at a fixed rate.
                        this.connectionStartTimerTasks[i] = schedule(this.connectionStartTimer, this.connectionStartTimerTasks[i], calculateStartTime(now, this.connectDaysOfWeek[day], this.connectHours[hour], this.connectMinutes[minute]), WEEK_PERIOD_IN_MILLISECONDS, TYPE_CONNECTION_START);
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Schedule the timer task that deals with waiting to stop retrying on a connection failure
     * @throws TCException
     */
    private void scheduleManualOverrideConnectionRetryDuration() throws TCException {

        // For durations, -2 marks the timer as disabled, not -1. Any other negative value gives a
        // negative delay, which Timer rejects and which is raised as a TCException. For example, 5
        // minutes is 5 * 60000 = 300000 ms.
        if ((null != this.manualOverrideConnectionRetryDurationTimer) && (Constants.CONNECTION_RETRY_DURATION_FOREVER != this.manualOverrideConnectionRetryDurationMinutes)) {
            this.manualOverrideConnectionRetryDurationTimerTask = schedule(this.manualOverrideConnectionRetryDurationTimer, this.manualOverrideConnectionRetryDurationTimerTask, this.manualOverrideConnectionRetryDurationMinutes * MILLISECONDS_IN_CONNECTION_RETRY_DURATION, TYPE_CONNECTION_RETRY_DURATION_MANUAL_OVERRIDE);
        }
    }

    /**
     * Schedule the timer task that deals with waiting to retry on a connection failure
     * @throws TCException
     */
    private void scheduleManualOverrideConnectionRetryInterval() throws TCException {
       
        if ((null != this.manualOverrideConnectionRetryIntervalTimer) && (Constants.CONNECTION_RETRY_INTERVAL_NEVER != this.manualOverrideConnectionRetryIntervalSeconds)) {
            // Zero runs as soon as the Timer thread can. For example, 30 seconds gives 30 * 1000 =
            // 30000 ms.
            if (0 == this.manualOverrideConnectionRetryIntervalSeconds) {
                this.manualOverrideConnectionRetryIntervalTimerTask = schedule(this.manualOverrideConnectionRetryIntervalTimer, this.manualOverrideConnectionRetryIntervalTimerTask, 0, TYPE_CONNECTION_RETRY_INTERVAL_MANUAL_OVERRIDE);
            } else {
                this.manualOverrideConnectionRetryIntervalTimerTask = schedule(this.manualOverrideConnectionRetryIntervalTimer, this.manualOverrideConnectionRetryIntervalTimerTask, this.manualOverrideConnectionRetryIntervalSeconds * MILLISECONDS_IN_CONNECTION_RETRY_INTERVAL, TYPE_CONNECTION_RETRY_INTERVAL_MANUAL_OVERRIDE);
            }
        }
    }

    /**
     * Schedule the timer task that deals with an idle timeout of a manual override transmission
     * @throws TCException
     */
    private void scheduleManualOverrideIdleTimeout() throws TCException {

        if ((null != this.manualOverrideIdleTimeoutTimer) && (Constants.IDLE_TIMEOUT_NEVER != this.manualOverrideIdleTimeoutSeconds)) {
            if (0 == this.manualOverrideIdleTimeoutSeconds) {
                this.manualOverrideIdleTimeoutTimerTask = schedule(this.manualOverrideIdleTimeoutTimer, this.manualOverrideIdleTimeoutTimerTask, 0, TYPE_IDLE_TIMEOUT_MANUAL_OVERRIDE);
                // Records that the override idle timer is armed, so message activity knows to
                // restart it.
                this.isScheduleManualOverrideIdleTimeout = true;
            } else {
                this.manualOverrideIdleTimeoutTimerTask = schedule(this.manualOverrideIdleTimeoutTimer, this.manualOverrideIdleTimeoutTimerTask, this.manualOverrideIdleTimeoutSeconds * MILLISECONDS_IN_IDLE_TIMEOUT, TYPE_IDLE_TIMEOUT_MANUAL_OVERRIDE);
                this.isScheduleManualOverrideIdleTimeout = true;
            }
        }
    }

    /**
     * Schedule the timer task that deals with waiting to stop retrying on a connection failure
     * @throws TCException
     */
    private void schedulePolicyConnectionRetryDuration() throws TCException {
        
        if ((null != this.policyConnectionRetryDurationTimer) && (Constants.CONNECTION_RETRY_DURATION_FOREVER != this.policyConnectionRetryDurationMinutes)) {
            this.policyConnectionRetryDurationTimerTask = schedule(this.policyConnectionRetryDurationTimer, this.policyConnectionRetryDurationTimerTask, this.policyConnectionRetryDurationMinutes * MILLISECONDS_IN_CONNECTION_RETRY_DURATION, TYPE_CONNECTION_RETRY_DURATION_POLICY);
        }

    }

    /**
     * Schedule the timer task that deals with waiting to retry on a connection failure
     * @throws TCException
     */
    private void schedulePolicyConnectionRetryInterval() throws TCException {
        
        if ((null != this.policyConnectionRetryIntervalTimer) && (Constants.CONNECTION_RETRY_INTERVAL_NEVER != this.policyConnectionRetryIntervalSeconds)) {
            // If the delay is zero, then simply schedule to run as soon as possible
            if (0 == this.policyConnectionRetryIntervalSeconds) {
                this.policyConnectionRetryIntervalTimerTask = schedule(this.policyConnectionRetryIntervalTimer, this.policyConnectionRetryIntervalTimerTask, 0, TYPE_CONNECTION_RETRY_INTERVAL_POLICY);
            } else {
                this.policyConnectionRetryIntervalTimerTask = schedule(this.policyConnectionRetryIntervalTimer, this.policyConnectionRetryIntervalTimerTask, this.policyConnectionRetryIntervalSeconds * MILLISECONDS_IN_CONNECTION_RETRY_INTERVAL, TYPE_CONNECTION_RETRY_INTERVAL_POLICY);
            }
        }
    }

    /**
     * Schedule the timer task that deals with an idle timeout of a policy transmission
     * @throws TCException
     */
    private void schedulePolicyIdleTimeout() throws TCException {

        if ((null != this.policyIdleTimeoutTimer) && (Constants.IDLE_TIMEOUT_NEVER != this.policyIdleTimeoutSeconds)) {
            // If the delay is zero, then simply schedule to run as soon as possible
            if (0 == this.policyIdleTimeoutSeconds) {
                this.policyIdleTimeoutTimerTask = schedule(this.policyIdleTimeoutTimer, this.policyIdleTimeoutTimerTask, 0, TYPE_IDLE_TIMEOUT_POLICY);
            } else {
                this.policyIdleTimeoutTimerTask = schedule(this.policyIdleTimeoutTimer, this.policyIdleTimeoutTimerTask, this.policyIdleTimeoutSeconds * MILLISECONDS_IN_IDLE_TIMEOUT, TYPE_IDLE_TIMEOUT_POLICY);
            }
        }
    }

    /**
     * Schedule the timer task that deals with reconnecting following an unexpected disconnect
     * @throws TCException
     */
    private void scheduleReconnectionIntervalTimer() throws TCException {
        
        if (null != this.reconnectionIntervalTimer) {
            // No disabled value is checked here, and a negative interval gives a negative delay
            // that Timer rejects as a TCException. For example, 2 minutes gives 120000 ms.
            this.reconnectionIntervalTimerTask = schedule(this.reconnectionIntervalTimer, this.reconnectionIntervalTimerTask, this.reconnectionIntervalMinutes * MILLISECONDS_IN_RECONNECTION_INTERVAL, TYPE_RECONNECTION_INTERVAL);
        }
    }
    
    /**
     * Call to set the connection duration
     * @param connectionDurationSeconds
     */
    public void setConnectionDuration(int connectionDurationSeconds) {
        // Replaces the timer and task for this type. The new Timer is used by the next
        // scheduleConnectionDuration.
        this.connectionDurationSeconds = connectionDurationSeconds;
        this.connectionDurationTimer = new Timer();
        this.connectionDurationTimerTask = new TCTimers.TCTimerTask(this, TYPE_CONNECTION_DURATION, this);            
    }
    
    /**
     * Call to set a connection start time
     * @param connectDaysOfWeek
     * @param connectHours
     * @param connectMinutes
     */
    public void setConnectionStartTime(int[] connectDaysOfWeek, int[] connectHours, int[] connectMinutes) {
        // Only the first element is checked, and -1 there means every value. An empty array throws
        // ArrayIndexOutOfBoundsException. Days are compared with Calendar.DAY_OF_WEEK, so they use
        // its 1 to 7 numbering, and hours are compared with HOUR_OF_DAY, so they run 0 to 23. The
        // caller's arrays are kept, not copied.
        this.connectDaysOfWeek = (Constants.ALL_DAYS == connectDaysOfWeek[0]) ? EVERY_DAY : connectDaysOfWeek;
        this.connectHours = (Constants.ALL_HOURS == connectHours[0]) ? EVERY_HOUR : connectHours;
        this.connectMinutes = (Constants.ALL_MINUTES == connectMinutes[0]) ? EVERY_MINUTE : connectMinutes;
        this.connectionStartTimer = new Timer();
        // One task per combination. For example, days {2,4}, hours {9} and minutes {0,30} give 4
        // tasks, and all three wildcards give 7 * 24 * 60 = 10080 tasks.
        this.connectionStartTimerTasks = new TCTimers.TCTimerTask[this.connectDaysOfWeek.length * this.connectHours.length * this.connectMinutes.length];
        int i = 0;
        for (int day=0; day<this.connectDaysOfWeek.length; day++) {
            for (int hour=0; hour<this.connectHours.length; hour++) {
                for (int minute=0; minute<this.connectMinutes.length; minute++) {
                    this.connectionStartTimerTasks[i] = new TCTimers.TCTimerTask(this, TYPE_CONNECTION_START, this);
                    i++;
                }
            }
        }
    }

    /**
     * Initialise the policy connection retry 
     * @param connectionRetryInterval seconds
     * @param connectionRetryDuration minutes
     */
    public void setPolicyConnectionRetry(int connectionRetryInterval, int connectionRetryDuration) {

        // When retry timers are not wanted, these timers stay null and every policy retry schedule
        // is skipped.
        if (this.wantsConnectionRetryTimers) {
            this.policyConnectionRetryIntervalSeconds = connectionRetryInterval;
            this.policyConnectionRetryIntervalTimer = new Timer();
            this.policyConnectionRetryIntervalTimerTask = new TCTimers.TCTimerTask(this, TYPE_CONNECTION_RETRY_INTERVAL_POLICY, this);
            
            this.policyConnectionRetryDurationMinutes = connectionRetryDuration;
            this.policyConnectionRetryDurationTimer = new Timer();
            this.policyConnectionRetryDurationTimerTask = new TCTimers.TCTimerTask(this, TYPE_CONNECTION_RETRY_DURATION_POLICY, this);
        }
    }
    
    /**
     * Call to set the policy idle timeout 
     * @param idleTimeout seconds
     */
    public void setPolicyIdleTimeoutSeconds(int idleTimeout) {
        this.policyIdleTimeoutSeconds = idleTimeout;
        this.policyIdleTimeoutTimer = new Timer();
        this.policyIdleTimeoutTimerTask = new TCTimers.TCTimerTask(this, TYPE_IDLE_TIMEOUT_POLICY, this);
    }
    
    /**
     * Call to set the reconnection interval
     * @param reconnectionInterval minutes
     */
    public void setReconnectionInterval(int reconnectionInterval) {
        this.reconnectionIntervalMinutes = reconnectionInterval;
        this.reconnectionIntervalTimer = new Timer();
        this.reconnectionIntervalTimerTask = new TCTimers.TCTimerTask(this, TYPE_RECONNECTION_INTERVAL, this);
    }

    /**
     * Call to start the TC timers
     * @throws TCException
     */
    public void start() throws TCException {
        synchronized(this.stateUpdateMutex) {

            // Set the stopped flag BEFORE scheduling tasks, in case an exception is thrown
            this.isStopped = false;

            scheduleConnectionStart();
            
            // Set only after every start slot has been scheduled.
            this.isStarted = true;
        }
    }
    
    /**
     * Cancel a timer, which ends its thread
     * @param timer the timer, or null
     * @return null, for the field that held the timer
     */
    private static Timer cancel(Timer timer) {
        if (null != timer) {
            timer.cancel();
        }
        return null;
    }

    /**
     * Call to stop the TC timers
     */
    public void stop() {
        
        synchronized (this.stateUpdateMutex) {
            
            // isStopped starts as true, so stop before start does nothing, and a second stop is a
            // no-op.
            if (!this.isStopped) {
            
                // Uses isStarted to guard against re-entrance
                this.isStarted = false;
                
                // The timer and the task array are always set together in setConnectionStartTime,
                // so the array is non-null here.
                if (null != this.connectionStartTimer) {
                    for (int i=0; i<this.connectionStartTimerTasks.length; i++) {
                        this.connectionStartTimerTasks[i].cancel();
                    }
                    this.connectionStartTimerTasks = null;
                    this.connectionStartTimer = cancel(this.connectionStartTimer);
                }
                
                // The cancel methods create a fresh task, but it is dropped here. With the timer
                // set to null, every schedule method skips this type until its setter is called
                // again, so the setters must be called again before a restart for these types to
                // run.
                cancelConnectionDuration();
                this.connectionDurationTimer = cancel(this.connectionDurationTimer);
                this.connectionDurationTimerTask = null;
                
                cancelPolicyIdleTimeout();
                this.policyIdleTimeoutTimer = cancel(this.policyIdleTimeoutTimer);
                this.policyIdleTimeoutTimerTask = null;
                
                // Also resets the override idle seconds to -1 and clears the armed flag.
                stopManualOverrideIdleTimeout();
                
                cancelReconnectionInterval();
                this.reconnectionIntervalTimer = cancel(this.reconnectionIntervalTimer);
                this.reconnectionIntervalTimerTask = null;
                
                if (this.wantsConnectionRetryTimers) {
                
                    cancelPolicyConnectionRetryInterval();
                    this.policyConnectionRetryIntervalTimer = cancel(this.policyConnectionRetryIntervalTimer);
                    this.policyConnectionRetryIntervalTimerTask = null;

                    cancelPolicyConnectionRetryDuration();
                    this.policyConnectionRetryDurationTimer = cancel(this.policyConnectionRetryDurationTimer);
                    this.policyConnectionRetryDurationTimerTask = null;
                    
                    cancelManualOverrideConnectionRetryInterval();
                    this.manualOverrideConnectionRetryIntervalTimer = cancel(this.manualOverrideConnectionRetryIntervalTimer);
                    this.manualOverrideConnectionRetryIntervalTimerTask = null;

                    cancelManualOverrideConnectionRetryDuration();
                    this.manualOverrideConnectionRetryDurationTimer = cancel(this.manualOverrideConnectionRetryDurationTimer);
                    this.manualOverrideConnectionRetryDurationTimerTask = null;
                }

                // Set last, so a stop that is still in progress is not seen as complete.
                this.isStopped = true;
            }
        }
    }

    /**
     * Stop an manual overridden connection retry
     */
    private void stopManualOverrideConnectionRetry() {
        // The interval is reset to the -1 disabled marker and the duration to -2, and both timers
        // are set to null, so the schedule methods skip them.
        if (null != this.manualOverrideConnectionRetryIntervalTimerTask) {
            this.manualOverrideConnectionRetryIntervalTimerTask.cancel();
            this.manualOverrideConnectionRetryIntervalTimerTask = null;
            this.manualOverrideConnectionRetryIntervalTimer = cancel(this.manualOverrideConnectionRetryIntervalTimer);
            this.manualOverrideConnectionRetryIntervalSeconds = Constants.CONNECTION_RETRY_INTERVAL_NEVER;
        }
        if (null != this.manualOverrideConnectionRetryDurationTimerTask) {
            this.manualOverrideConnectionRetryDurationTimerTask.cancel();
            this.manualOverrideConnectionRetryDurationTimerTask = null;
            this.manualOverrideConnectionRetryDurationTimer = cancel(this.manualOverrideConnectionRetryDurationTimer);
            this.manualOverrideConnectionRetryDurationMinutes = Constants.CONNECTION_RETRY_DURATION_FOREVER;
        }
    }
    
    /**
     * Stop the manual override idle timeout
     */
    private void stopManualOverrideIdleTimeout() {
        // Setting the timer to null lets the next notifyTransmitStart(int, int, int) create a new
        // one. -1 marks it as disabled.
        if (null != this.manualOverrideIdleTimeoutTimerTask) {
            this.manualOverrideIdleTimeoutTimerTask.cancel();
            this.manualOverrideIdleTimeoutTimerTask = null;
            this.manualOverrideIdleTimeoutTimer = cancel(this.manualOverrideIdleTimeoutTimer);
            this.manualOverrideIdleTimeoutSeconds = Constants.IDLE_TIMEOUT_NEVER;
            this.isScheduleManualOverrideIdleTimeout = false;
        }
    }
}
