package com.ibm.micro.internal.tc.policyDefinitions;

/**
 * The settings of an always connected policy, given when it is constructed. The retry interval is in
 * seconds and the retry duration in minutes.
 */
public class AlwaysConnectedConnectionPolicyDefinitionImpl implements AlwaysConnectedConnectionPolicyDefinition {

    private final int connectionRetryInterval;

    private final int connectionRetryDuration;

    public AlwaysConnectedConnectionPolicyDefinitionImpl(int connectionRetryInterval, int connectionRetryDuration) {
        this.connectionRetryInterval = connectionRetryInterval;
        this.connectionRetryDuration = connectionRetryDuration;
    }

    public int getConnectionRetryInterval() {
        return connectionRetryInterval;
    }

    public int getConnectionRetryDuration() {
        return connectionRetryDuration;
    }
}
