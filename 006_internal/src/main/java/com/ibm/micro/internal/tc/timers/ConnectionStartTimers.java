package com.ibm.micro.internal.tc.timers;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.component.impl.ConnectionStartTimeSpec;
import com.ibm.micro.internal.tc.timerTasks.impl.ConnectionStartTimerTask;

import java.util.Calendar;
import java.util.Iterator;

/**
 * Start times are kept as ConnectionStartTimeSpec entries, and no scheduled states are kept. At
 * start, every day, hour and minute combination becomes its own task.
 */
public class ConnectionStartTimers extends BaseTimers 
{
    /**
     * The class name for logging and exception support.
     */
    private static final String CLASS_NAME = "com.ibm.micro.internal.tc.timers.ConnectionStartTimers";

    /**
     * Adds a connection start time specification made of the given days, hours and minutes.
     * @exception TransmissionControlException Thrown if this object has not been initialised.
     */
    public void addTimer(int[] days, int[] hours, int[] minutes) throws TransmissionControlException
    {
        final String METHOD_NAME = "addTimer";
        
        checkInitialised();

        ConnectionStartTimeSpec connectionStartTimeSpec = new ConnectionStartTimeSpec(days, hours, minutes);             
        
        // Tracing
        logger.finer(CLASS_NAME, METHOD_NAME, "17056", new Object[] {connectionStartTimeSpec.toString()});
        
        // No scheduled state is added; this class never reads scheduledStates.
        requestedTimes.add(connectionStartTimeSpec);
    }

    /**
     * Sets <code>startTime</code> to the next occurrence of the given day, hour and minute after <code>now</code>.
     * @param now The current time.
     * @param startTime The calendar that receives the calculated start time.
     */
    private void generateStartTime(Calendar now, Calendar startTime, int day, int hour, int minute)
    {
        final String METHOD_NAME = "generateStartTime";

        // bring the start time up to the minute
        startTime.setTime(now.getTime());
        startTime.set(Calendar.SECOND, 0);

        // add the configuration values
        startTime.add(Calendar.DATE, (day - now.get(Calendar.DAY_OF_WEEK)));
        startTime.add(Calendar.HOUR, (hour - now.get(Calendar.HOUR_OF_DAY)));
        startTime.add(Calendar.MINUTE, (minute - now.get(Calendar.MINUTE)));

        // if we generated a time that was before now, add a week so that we are always scheduling the next possible
        // time that this will fire
        if (startTime.before(now)) 
        {
            // Seconds are zeroed but milliseconds are not, so a start in the current minute
            // normally lands just before now and is pushed a week ahead.
            startTime.add(Calendar.DATE, 7);
        }
        
        // Tracing
        logger.finer(CLASS_NAME, METHOD_NAME, "17057", new Object[] { now.getTime(), new Integer(day), new Integer(hour), new Integer(minute), startTime.getTime() });
    }

    /**
     * Creates a child <code>TimerTask</code> for every requested start time.
     */
    protected void startup() 
    {
        // create all the timer tasks needed to monitor the connect start times
        Calendar now = Calendar.getInstance();
        // now is read once, so every start time is computed against the same instant. startTime is
        // reused, and getTime gives each task its own Date.
        Calendar startTime = Calendar.getInstance();

        Iterator iter = requestedTimes.iterator();
        while (iter.hasNext()) 
        {
            ConnectionStartTimeSpec connectionStartTimeSpec = (ConnectionStartTimeSpec)iter.next();

            int[] days = connectionStartTimeSpec.getStartDays();
            int[] hours = connectionStartTimeSpec.getStartHours();
            int[] minutes = connectionStartTimeSpec.getStartMinutes();

            // Example: 2 days, 3 hours and 2 minutes yield 12 tasks; any empty array yields none.
            for (int d  = 0; d<days.length; ++d) 
            {
                for (int h  = 0; h<hours.length; ++h) 
                {
                    for (int m  = 0; m<minutes.length; ++m) 
                    {

                        this.generateStartTime(now, startTime, days[d], hours[h], minutes[m]);

                        // create the timer task
                        addTimerTask(new ConnectionStartTimerTask(logger, timer, this, asynchronousExceptionHandler, startTime.getTime(), days[d], hours[h], minutes[m]));

                    }
                }
            }
        }
    }
}
