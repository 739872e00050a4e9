/*
 * Holds the eleven settings of a calendar connection policy, fixed at construction and read back
 * through one getter each. The constructor checks nothing, so out-of-range days, hours or minutes
 * and bad watermark pairs are accepted here; TCManagerTest shows TCPolicy.createCalendar refusing
 * a day of 0. The three schedule arrays are kept as the very references passed in, and their
 * getters return those references. A change to a caller's array is therefore seen by every later
 * reader.
 */
package com.ibm.micro.internal.tc.policyDefinitions;

/**
 * The settings of a calendar policy, given when it is constructed. Retry interval, idle timeout
 * and maximum connection duration are in seconds; retry duration is in minutes. Days are 1
 * (Sunday) to 7, hours 0 to 23 and minutes 0 to 59; an array of just -1 means all of them.
 */
public class CalendarConnectionPolicyDefinitionImpl implements CalendarConnectionPolicyDefinition {

    private final int connectionRetryInterval;

    private final int connectionRetryDuration;

    private final int idleTimeout;

    private final int maximumConnectionDuration;

    /**
     * Priority and volume each form a high/low pair. The exceptions in this package describe pairs
     * that are equal and non-zero, or whose high value is below the low value.
     */
    private final int messagePriorityHighWatermark;

    private final int messagePriorityLowWatermark;

    private final int messageVolumeHighWatermark;

    private final int messageVolumeLowWatermark;

    /**
     * Any of the three arrays may be null, since nothing here prevents it. A null array is the
     * case that ConnectionStartTimeParameterNullException reports.
     */
    private final int[] connectDaysOfWeek;

    private final int[] connectHours;

    private final int[] connectMinutes;

    /**
     * The first eight parameters are all ints, so swapped arguments still compile. The order of
     * the arguments must follow the field list.
     */
    public CalendarConnectionPolicyDefinitionImpl(int connectionRetryInterval, int connectionRetryDuration, int idleTimeout, int maximumConnectionDuration, int messagePriorityHighWatermark, int messagePriorityLowWatermark, int messageVolumeHighWatermark, int messageVolumeLowWatermark, int[] connectDaysOfWeek, int[] connectHours, int[] connectMinutes) {
        this.connectionRetryInterval = connectionRetryInterval;
        this.connectionRetryDuration = connectionRetryDuration;
        this.idleTimeout = idleTimeout;
        this.maximumConnectionDuration = maximumConnectionDuration;
        this.messagePriorityHighWatermark = messagePriorityHighWatermark;
        this.messagePriorityLowWatermark = messagePriorityLowWatermark;
        this.messageVolumeHighWatermark = messageVolumeHighWatermark;
        this.messageVolumeLowWatermark = messageVolumeLowWatermark;
        this.connectDaysOfWeek = connectDaysOfWeek;
        this.connectHours = connectHours;
        this.connectMinutes = connectMinutes;
    }

    public int getConnectionRetryInterval() {
        return connectionRetryInterval;
    }

    public int getConnectionRetryDuration() {
        return connectionRetryDuration;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public int getMaximumConnectionDuration() {
        return maximumConnectionDuration;
    }

    public int getMessagePriorityHighWatermark() {
        return messagePriorityHighWatermark;
    }

    public int getMessagePriorityLowWatermark() {
        return messagePriorityLowWatermark;
    }

    public int getMesssageVolumeHighWatermark() {
        return messageVolumeHighWatermark;
    }

    public int getMesssageVolumeLowWatermark() {
        return messageVolumeLowWatermark;
    }

    public int[] getConnectDaysOfWeek() {
        return connectDaysOfWeek;
    }

    public int[] getConnectHours() {
        return connectHours;
    }

    public int[] getConnectMinutes() {
        return connectMinutes;
    }
}
