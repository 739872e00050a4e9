package com.ibm.micro.internal.tc.policies;

import com.ibm.micro.internal.tc.component.PolicyTimer;
import com.ibm.micro.internal.tc.policyDefinitions.ManualConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.rules.ManagedConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.DefaultManualConnectionRule;
import com.ibm.micro.logging.Logger;

/**
 * Manual Connection Policy.  This allows the user to open and close the connection when required
 * This is achieved via its managed connection rules that provides an algorithm for managing connectivity 
 */
public class ManualConnectionPolicy implements TransmissionControlPolicy {

    /** Class Name for logging */
    private static final String CLASS_NAME = ManualConnectionPolicy.class.getName();
    private Logger logger = null;    
   

	
   
    ManualConnectionPolicyDefinition cpd;
    PolicyTimer policyTimer;

    /**
     * Managed Connection Rules
     */
    private ManagedConnectionRule[] rules;
              

	public ManualConnectionPolicy(Logger logger,ManualConnectionPolicyDefinition cpd, PolicyTimer policyTimer)
    {
	    this.logger = logger;
	    this.cpd = cpd;
	    this.policyTimer = policyTimer;
	    // cpd is read by this trace, so a null definition throws here. The retry values are only
	    // traced and are not passed to any rule.
	    logger.fine(CLASS_NAME,"constructor","17091",new Object [] {new Integer(cpd.getConnectionRetryDuration()),new Integer(cpd.getConnectionRetryInterval())});
        // Create rules from configuration
        createManagedConnectionRules();
	}
	
    /* (non-Javadoc)
     * @see com.ibm.micro.internal.tc.policies.TransmissionControlPolicy#getManagedConnectionRules()
     */
    public ManagedConnectionRule[] getManagedConnectionRules()
    {
        return rules;
    }

    /**
     * Create the array of managed connection rules
     */
    private void createManagedConnectionRules()
    {
        // There is a single rule, built from the logger alone. No timers are registered and no
        // manual override rule is added for this policy.
        rules = new ManagedConnectionRule[]
            {
                new DefaultManualConnectionRule(logger)};
    }
        
}
