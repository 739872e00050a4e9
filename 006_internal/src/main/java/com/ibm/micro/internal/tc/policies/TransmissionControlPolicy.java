package com.ibm.micro.internal.tc.policies;

import com.ibm.micro.internal.tc.rules.ManagedConnectionRule;

/**
 * Transmission Control Policy is a managed set of rules that decide whether to
 * connect out or disconnect.
 */
public interface TransmissionControlPolicy {


    /**
     * @return the connection rules used to manage this policy, in order
     */
    public ManagedConnectionRule[] getManagedConnectionRules();

}
