/*
 * Retry interval and retry duration that every connection policy definition supplies.
 */
package com.ibm.micro.internal.tc.policyDefinitions;

public interface ConnectionPolicyDefinition {
	
	public int getConnectionRetryInterval();
	public int getConnectionRetryDuration();

}
