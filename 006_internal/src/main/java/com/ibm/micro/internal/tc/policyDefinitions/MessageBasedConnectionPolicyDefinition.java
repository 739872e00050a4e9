/*
 * Read-only view of a message-based connection policy: a connection delay, duration and idle
 * limits, and message priority and volume watermarks.
 */
package com.ibm.micro.internal.tc.policyDefinitions;

public interface MessageBasedConnectionPolicyDefinition extends ConnectionPolicyDefinition {
    public int getConnectionDelay();
    public int getMaximumConnectionDuration();
    public int getIdleTimeout();
    public int getMessagePriorityHighWatermark();
    public int getMessagePriorityLowWatermark();
    public int getMesssageVolumeHighWatermark();
    public int getMesssageVolumeLowWatermark();
}
