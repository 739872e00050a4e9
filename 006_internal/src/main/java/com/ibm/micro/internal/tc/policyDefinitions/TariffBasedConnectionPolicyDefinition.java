/*
 * Read-only view of a tariff-based policy: connection delay, maximum duration and idle timeout.
 */
package com.ibm.micro.internal.tc.policyDefinitions;

public interface TariffBasedConnectionPolicyDefinition extends ConnectionPolicyDefinition{
	public int getConnectionDelay();
    public int getMaximumConnectionDuration();
    public int getIdleTimeout();
}
