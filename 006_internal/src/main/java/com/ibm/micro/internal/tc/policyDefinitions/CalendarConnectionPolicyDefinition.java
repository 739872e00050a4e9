/*
 * Read-only view of a calendar-driven connection policy: start minutes, hours and days of week,
 * plus duration, idle and message priority and volume watermark limits.
 */
package com.ibm.micro.internal.tc.policyDefinitions;

public interface CalendarConnectionPolicyDefinition extends ConnectionPolicyDefinition{
	public int[] getConnectMinutes();
    public int[] getConnectHours();
    public int[] getConnectDaysOfWeek();
    public int getMaximumConnectionDuration();
    public int getIdleTimeout();
    public int getMessagePriorityHighWatermark();
    public int getMessagePriorityLowWatermark();
    public int getMesssageVolumeHighWatermark();
    public int getMesssageVolumeLowWatermark();
}
