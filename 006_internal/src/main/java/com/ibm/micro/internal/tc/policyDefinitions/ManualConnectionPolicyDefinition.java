package com.ibm.micro.internal.tc.policyDefinitions;

/**
 * A connection policy definition state for an "manual" policy
 */
public interface ManualConnectionPolicyDefinition extends ConnectionPolicyDefinition {}
