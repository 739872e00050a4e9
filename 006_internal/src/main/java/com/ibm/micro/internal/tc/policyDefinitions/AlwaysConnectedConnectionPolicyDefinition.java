package com.ibm.micro.internal.tc.policyDefinitions;

/**
 * A connection policy definition state for an "always connected" policy
 */
public interface AlwaysConnectedConnectionPolicyDefinition extends ConnectionPolicyDefinition {}
