package com.ibm.micro.internal.tc.policyDefinitions;

/**
 * The settings of a tariff based policy, given when it is constructed. Retry interval,
 * idle timeout and maximum connection duration are in seconds; retry duration and connection
 * delay are in minutes.
 */
public class TariffBasedConnectionPolicyDefinitionImpl implements TariffBasedConnectionPolicyDefinition {

    private final int connectionRetryInterval;

    private final int connectionRetryDuration;

    private final int idleTimeout;

    private final int maximumConnectionDuration;

    private final int connectionDelay;

    public TariffBasedConnectionPolicyDefinitionImpl(int connectionRetryInterval, int connectionRetryDuration, int idleTimeout, int maximumConnectionDuration, int connectionDelay) {
        this.connectionRetryInterval = connectionRetryInterval;
        this.connectionRetryDuration = connectionRetryDuration;
        this.idleTimeout = idleTimeout;
        this.maximumConnectionDuration = maximumConnectionDuration;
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

    public int getConnectionDelay() {
        return connectionDelay;
    }
}
