package com.ibm.micro.internal.tc;

/**
 * Time constants use two units. Retry intervals, connection durations and idle timeouts count
 * seconds, so 1 minute is 60 and 1 day is 86400. Retry durations count minutes, so 1 hour is 60
 * and 1 day is 1440. Mixing the families therefore rescales a value by 60:
 * CONNECTION_RETRY_DURATION_1_HOUR passed as a retry interval means one minute. Special values are
 * negative or zero and mean different things by family. -1 means never for the retry interval and
 * idle timeout, none for the connection duration, no priority reached for messages, and every day,
 * hour or minute for connection start times. -2 means forever for the retry duration and no
 * messages for priority. Zero is IMMEDIATELY for both the retry interval and the idle timeout.
 * UNSET is -9, which differs from every other value here, so an unset parameter cannot be confused
 * with any of these settings. The retry duration defaults to FOREVER and the idle timeout to
 * NEVER, while the retry interval defaults to a real 30 seconds.
 */
public interface Constants
{
	/**
	 * Constant indicating that an integer parameter is not set. 
	 */
	public static final int UNSET = -9;
	
	/**
	 * Constant indicating that the connection retry interval is not to be used.
	 * The connection retry interval is used to ensure that the TC issues
	 * connect commands, if necessary, only at specified times.
	 * 
	 * @see Control#getConnectionRetryInterval()
	 */
	public static final int CONNECTION_RETRY_INTERVAL_NEVER = -1;
	
	/**
	 * Constant that can be set on the connection retry interval to 
	 * indicate that if necessary connections should be attempted
	 * as frequently as possible.
	 */
	public static final int CONNECTION_RETRY_INTERVAL_IMMEDIATELY = 0;
	
	/**
	 * Constant indicating a time of 1 second, to be used in 
	 * connection retry intervals.
	 */
	public static final int CONNECTION_RETRY_INTERVAL_1_SECOND = 1;
	
	/**
	 * Constant indicating a time of 1 minute, to be used in 
	 * connection retry intervals.
	 */
	public static final int CONNECTION_RETRY_INTERVAL_1_MINUTE = 60;
	
	/**
	 * Constant indicating a time of 1 hour, to be used in
	 * connection retry intervals.
	 */
	public static final int CONNECTION_RETRY_INTERVAL_1_HOUR = 3600;
	
	/**
	 * Constant indicating a time of 1 day, to be used in
	 * connection retry intervals.
	 */
	public static final int CONNECTION_RETRY_INTERVAL_1_DAY = 86400;
	
	/**
	 * Default connection retry interval, in seconds. 
	 * 
	 * @see Control#getConnectionRetryInterval()
	 */
	public static final int CONNECTION_RETRY_INTERVAL_DEFAULT = 30;

	/**
	 * Constant indicating that the connection retry duration is not to be used.
	 * The connection retry duration is used to ensure that the transmission 
	 * control stops trying to establish a connection after a certain time.
	 * 
	 * @see Control#getConnectionRetryDuration()
	 */
	public static final int CONNECTION_RETRY_DURATION_FOREVER = -2;
	
	/**
	 * Constant indicating a time of 1 minute, to be used in 
	 * connection retry durations.
	 */
	public static final int CONNECTION_RETRY_DURATION_1_MINUTE = 1;
	
	/**
	 * Constant indicating a time of 1 hour, to be used in 
	 * connection retry durations.
	 */
	public static final int CONNECTION_RETRY_DURATION_1_HOUR = 60;
	
	/**
	 * Constant indicating a time of 1 day, to be used in 
	 * connection retry durations.
	 */
	public static final int CONNECTION_RETRY_DURATION_1_DAY = 1440;
	
	/**
	 * Default connection retry duration.
	 * 
	 * @see Control#getConnectionRetryDuration()
	 */
	public static final int CONNECTION_RETRY_DURATION_DEFAULT = CONNECTION_RETRY_DURATION_FOREVER;
	
	/**
	 * Constant indicating there is no connection duration.
	 *  
	 * @see Control#getConnectionDuration()
	 */
	public static final int CONNECTION_DURATION_NONE = -1;
	
	/**
	 * Constant indicating a connection period of 1 second
	 * 
	 * @see Control#getConnectionDuration() 
	 */
	public static final int CONNECTION_DURATION_1_SECOND = 1;
	
	/**
	 * Constant indicating a connection period of 1 minute
	 *  
	 * @see Control#getConnectionDuration()
	 */
	public static final int CONNECTION_DURATION_1_MINUTE = 60;
	
	/**
	 * Constant indicating a connection period of 1 hour 
	 *  
	 * @see Control#getConnectionDuration()
	 */
	public static final int CONNECTION_DURATION_1_HOUR = 3600;
	
	/**
	 * Constant indicating a connection period of 1 day
	 *  
	 * @see Control#getConnectionDuration()
	 */
	public static final int CONNECTION_DURATION_1_DAY = 86400;
	
	/**
	 * Constant indicating that the connection idle timeout is not to be used.
	 * The connection idle timeout is used to ensure that the transmission 
	 * control stops connections if they appear to be unused.
	 * 
	 * @see Control#getConnectionIdleTimeout()
	 */
	public static final int IDLE_TIMEOUT_NEVER = -1;
	
	/**
	 * Constant that can be set on the connection idle timeout to 
	 * indicate that connections should be ended as soon as they are
	 * found to be idle.
	 * 
	 * @see Control#getConnectionIdleTimeout()
	 */
	public static final int IDLE_TIMEOUT_IMMEDIATELY = 0;
	
	/**
	 * Constant indicating a connection idle timeout of 1 second.  
	 *  
	 * @see Control#getConnectionIdleTimeout()
	 */
	public static final int IDLE_TIMEOUT_1_SECOND = 1;
	
	/**
	 * Constant indicating a connection idle timeout of 1 minute.
	 *  
	 * @see Control#getConnectionIdleTimeout()
	 */
	public static final int IDLE_TIMEOUT_1_MINUTE = 60;
	
	/**
	 * Constant indicating a connection idle timeout of 1 hour.
	 *  
	 * @see Control#getConnectionIdleTimeout()
	 */
	public static final int IDLE_TIMEOUT_1_HOUR = 3600;
	
	/**
	 * Constant indicating a connection idle timeout of 1 day.
	 *  
	 * @see Control#getConnectionIdleTimeout()
	 */
	public static final int IDLE_TIMEOUT_1_DAY = 86400;
	
	/**
	 * Default connection idle timeout.
	 * 
	 * @see Control#getConnectionIdleTimeout()
	 */
	public static final int IDLE_TIMEOUT_DEFAULT = IDLE_TIMEOUT_NEVER;
	
	/**
	 * Constant indicating that no priority level of messages has been reached.
	 * 
	 * @see Control#getPrioritySubscription()
	 * @see Control#getPriorityNotification()
	 * @see Control#getPriorityQos()
	 * @see Control#getPriorityQuiesce()
	 */
	public static final int MESSAGE_PRIORITY_NO_PRIORITY = -1;
	
	/**
	 * Constant indicating that no priority level of messages will be reached.
	 * 
	 * @see Control#getPrioritySubscription()
	 * @see Control#getPriorityNotification()
	 * @see Control#getPriorityQos()
	 * @see Control#getPriorityQuiesce()
	 */
	public static final int MESSAGE_PRIORITY_NO_MESSAGES = -2;
	
	/**
	 * Constant indicating that a connection start time occurs every day.
	 * 
	 * @see {@link Control#setConnectionStartTime(int[], int[], int[])}
	 * @see {@link Control#getConnectionStartTime()}
	 */
	public static final int ALL_DAYS = -1;
	
	/**
	 * Constant indicating that a connection start time occurs every hour.
	 * 
	 * @see {@link Control#setConnectionStartTime(int[], int[], int[])}
	 * @see {@link Control#getConnectionStartTime()}
	 */
	public static final int ALL_HOURS = -1;
	
	/**
	 * Constant indicating that a connection start time occurs every minute.
	 * 
	 * @see {@link Control#setConnectionStartTime(int[], int[], int[])}
	 * @see {@link Control#getConnectionStartTime()}
	 */
	public static final int ALL_MINUTES = -1;
}
