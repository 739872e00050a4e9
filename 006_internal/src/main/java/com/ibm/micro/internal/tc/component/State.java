/*
 * Getter and setter pairs over state the rules read: the manual override mode and its three
 * override values, the outbound message count and top priority, the policy values for duration,
 * start day, hour and minute, idle timeout and reconnection interval, and the physical and logical
 * connection flags.
 */
package com.ibm.micro.internal.tc.component;

/**
 * Internal interface for accessing state within engine (rules)
 */
public interface State {
	/**
	 * Override modes read by getManualOverride and set by setManualOverride: 0 defers to the
	 * policy, while 1 and 2 match manual transmit start and stop.
	 */
	public static final int MANUAL_TRANSMIT_AS_POLICY = 0;
	public static final int MANUAL_TRANSMIT_START = 1;
	public static final int MANUAL_TRANSMIT_STOP = 2;
	
	void start();
	
	int getManualOverride();
	int getManualOverrideConnectionRetryInterval();
	int getManualOverrideConnectionRetryDuration();
	int getManualOverrideIdleTimeout();
	
	// Manual Overrides
	void setManualOverride(int manualOverrideVal);
	void setManualOverrideConnectionRetryInterval(int manualOverrideConnectionRetryIntervalVal);
	void setManualOverrideConnectionRetryDuration(int manualOverrideConnectionRetryDurationVal);
	void setManualOverrideIdleTimeout(int manualOverrideIdleTimeoutVal);
	
	// Connection counters
	int getTotalNumberOfOutboundMessages();
	int getMaxMessagePriority();
	public void setTotalNumberOfOutboundMessages(int totalNumberOfOutboundMessages);
	void setMaxMessagePriority(int maxMessagePriority);
	
	int getConnectionDurationOver();
	int getConnectionStartTimeDay();
	int getConnectionStartTimeHour();
	int getConnectionStartTimeMinute();
	int getIdleTimeout();
	int getReconnectionInterval();
	void setConnectionDurationOver(int connectionDurationOverVal);
	void setConnectionStartTimeDay(int connectionStartTimeDayVal);
	void setConnectionStartTimeHour(int connectionStartTimeHourVal);
	void setConnectionStartTimeMinute(int connectionStartTimeMinuteVal);
	void setIdleTimeout(int idleTimeoutVal);
	void setReconnectionInterval(int reconnectionIntervalVal);
	
	/**
	 * Physical and logical connection are kept apart, matching the two separate change reports of
	 * EventTimer.
	 */
	boolean isPhysicallyConnected();
	boolean isLogicallyConnected();
	void setPhysicallyConnected(boolean physicallyConnectedVal);
	void setLogicallyConnected(boolean logicallyConnectedVal);
}
