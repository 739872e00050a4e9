/*
 * Holds the nine settings of a message based connection policy, fixed at construction and read
 * back through one getter each, with no checking of its own. It has the same retry, idle timeout,
 * maximum duration and watermark settings as the calendar policy, with a single connection delay
 * in place of the day, hour and minute arrays.
 */
package com.ibm.micro.internal.tc.policyDefinitions;

/**
 * The settings of a message based policy, given when it is constructed. Retry interval,
 * idle timeout and maximum connection duration are in seconds; retry duration and connection
 * delay are in minutes.
 */
public class MessageBasedConnectionPolicyDefinitionImpl implements MessageBasedConnectionPolicyDefinition {

    private final int connectionRetryInterval;

    private final int connectionRetryDuration;

    private final int idleTimeout;

    private final int maximumConnectionDuration;

    /**
     * Two watermark pairs. TCManagerTest shows TCPolicy.createMessageBased refusing equal non-zero
     * priority watermarks and a volume high watermark below the low one, but this constructor
     * takes any values.
     */
    private final int messagePriorityHighWatermark;

    private final int messagePriorityLowWatermark;

    private final int messageVolumeHighWatermark;

    private final int messageVolumeLowWatermark;

    private final int connectionDelay;

    /**
     * All nine parameters are ints, so arguments in the wrong order compile without warning. They
     * are stored in the order of the field list.
     */
    public MessageBasedConnectionPolicyDefinitionImpl(int connectionRetryInterval, int connectionRetryDuration, int idleTimeout, int maximumConnectionDuration, int messagePriorityHighWatermark, int messagePriorityLowWatermark, int messageVolumeHighWatermark, int messageVolumeLowWatermark, int connectionDelay) {
        this.connectionRetryInterval = connectionRetryInterval;
        this.connectionRetryDuration = connectionRetryDuration;
        this.idleTimeout = idleTimeout;
        this.maximumConnectionDuration = maximumConnectionDuration;
        this.messagePriorityHighWatermark = messagePriorityHighWatermark;
        this.messagePriorityLowWatermark = messagePriorityLowWatermark;
        this.messageVolumeHighWatermark = messageVolumeHighWatermark;
        this.messageVolumeLowWatermark = messageVolumeLowWatermark;
        this.connectionDelay = connectionDelay;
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

    /**
     * The triple s is part of the method's name, so callers must spell it this way.
     */
    public int getMesssageVolumeHighWatermark() {
        return messageVolumeHighWatermark;
    }

    public int getMesssageVolumeLowWatermark() {
        return messageVolumeLowWatermark;
    }

    public int getConnectionDelay() {
        return connectionDelay;
    }
}
