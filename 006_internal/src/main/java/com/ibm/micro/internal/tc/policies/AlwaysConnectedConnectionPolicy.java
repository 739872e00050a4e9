package com.ibm.micro.internal.tc.policies;

import com.ibm.micro.internal.tc.Constants;
import com.ibm.micro.internal.tc.component.PolicyTimer;
import com.ibm.micro.internal.tc.policyDefinitions.AlwaysConnectedConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.rules.ManagedConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.DefaultConnectedConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.ManualOverrideConnectionRule;
import com.ibm.micro.logging.Logger;

/**
 * Always Connected Connection Policy, is a managed set of connection rules that endeavours to keep
 * connected at all times, retrying the connection in accordance with the supplied or defaulted
 * configuration parameters.
 */
public class AlwaysConnectedConnectionPolicy implements TransmissionControlPolicy 
{
    /** Class Name for logging */
    private static final String CLASS_NAME = AlwaysConnectedConnectionPolicy.class.getName();
    private Logger logger = null;    
   
    private AlwaysConnectedConnectionPolicyDefinition cpd;
    private PolicyTimer policyTimer;
    /**
     * Managed Connection Rules
     */
    private ManagedConnectionRule[] rules;
              

	/**
     * @param cpd definition of the policy
	 */
	public AlwaysConnectedConnectionPolicy(Logger logger,AlwaysConnectedConnectionPolicyDefinition cpd, PolicyTimer policyTimer)
    {
	    this.logger = logger;
	    this.cpd = cpd;
	    this.policyTimer = policyTimer;
	    // The trace reads both retry values from cpd, so this constructor needs a non-null
	    // definition. A missing definition goes through the two-argument constructor instead.
	    logger.fine(CLASS_NAME,"constructor","17088",new Object [] {new Integer(cpd.getConnectionRetryDuration()),new Integer(cpd.getConnectionRetryInterval())});
        // Create rules from configuration
        createManagedConnectionRules();
	}
	
	/**
	 * Constructs Policy with all default values.
	 * @param logger
	 * @param policyTimer
	 */
	public AlwaysConnectedConnectionPolicy(Logger logger,PolicyTimer policyTimer)
	{
	    this.logger = logger;
	    // A null cpd is what makes createManagedConnectionRules use its built-in defaults, so it
	    // has to be set before that call.
	    this.cpd = null;
	    this.policyTimer=policyTimer;
	    logger.fine(CLASS_NAME,"constructor","17089");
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
        int connectionRetryDuration;
        int connectionRetryInterval;
        if (null==cpd) // Use defaults
        {
            // Defaults used when no definition is given: interval 30 and duration -2. They are
            // passed unchanged to DefaultConnectedConnectionRule, which decides what they mean.
            connectionRetryInterval=Constants.CONNECTION_RETRY_INTERVAL_DEFAULT;
            connectionRetryDuration=Constants.CONNECTION_RETRY_DURATION_DEFAULT;
        }
        else // Use provided parameter values
        {
            connectionRetryInterval = cpd.getConnectionRetryInterval();
            connectionRetryDuration = cpd.getConnectionRetryDuration();
        }
        // Order counts, because callers get the rules in this order. The retry rule comes first
        // and the manual override rule last, so the override is always present whichever
        // definition was supplied.
        rules = new ManagedConnectionRule[]
            {   /* retry connection according to the retry settings */
                new DefaultConnectedConnectionRule(logger,connectionRetryInterval,connectionRetryDuration),
                /* allows the rules engine to keep a manual override setting */
                new ManualOverrideConnectionRule(logger)
            };
    }

	
	
}
