/*
 * Timers taken from a connection policy. Start-time and reconnection-interval timers are added
 * without a handle. Connection-duration and idle-timeout timers return an opaque Object id, which
 * the caller keeps and passes back to schedule or cancel that same timer.
 */
package com.ibm.micro.internal.tc.component;

import com.ibm.micro.internal.tc.TransmissionControlException;

public interface PolicyTimer {

	void addTimerConnectionStartTime(int[] days, int[] hours, int[] minutes) throws TransmissionControlException;
	void addTimerReconnectionInterval(int reconnectionIntervalVal) throws TransmissionControlException;
	Object addTimerConnectionDuration(int connectionDurationVal) throws TransmissionControlException;
	void scheduleTimerConnectionDuration(Object connectionDurationTimerId) throws TransmissionControlException;
	void cancelTimerConnectionDuration(Object connectionDurationTimerId) throws TransmissionControlException;
	Object addTimerIdleTimeout(int idleTimeoutVal) throws TransmissionControlException;
	void cancelTimerIdleTimeout(Object idleTimeoutTimerId) throws TransmissionControlException;

}
