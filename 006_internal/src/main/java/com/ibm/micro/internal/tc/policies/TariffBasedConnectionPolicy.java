package com.ibm.micro.internal.tc.policies;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.component.PolicyTimer;
import com.ibm.micro.internal.tc.policyDefinitions.TariffBasedConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.rules.ManagedConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.ConnectDelayConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.DefaultDisconnectedConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.ManualOverrideConnectionRule;
import com.ibm.micro.logging.Logger;

/**
 * Policy that starts disconnected and connects through the connection delay rule, with idle and
 * maximum duration timers. Unlike the message based policy it has no watermark checks and no
 * priority or volume rules.
 */
public class TariffBasedConnectionPolicy implements TransmissionControlPolicy
{
    /** Class Name for logging */
    private static final String CLASS_NAME = TariffBasedConnectionPolicy.class.getName();
    private Logger logger = null;    
   
    /**
     * Managed Connection Rules
     */
    private ManagedConnectionRule[] rules;

              

	public TariffBasedConnectionPolicy(Logger logger,TariffBasedConnectionPolicyDefinition cpd, PolicyTimer policyTimer) throws TransmissionControlException
    {
	    // cpd is read by the trace below, so a null definition throws here. The timers are
	    // registered before the rules array is built because the delay rule takes the idle and
	    // duration handles they return.
	    this.logger = logger;
	    // trace parameters
	    logger.fine(CLASS_NAME,"constructor","17093",new Object [] {
	              new Integer(cpd.getConnectionDelay())
	            , new Integer(cpd.getConnectionRetryDuration())
	            , new Integer(cpd.getConnectionRetryInterval())
	            , new Integer(cpd.getIdleTimeout())
	            , new Integer(cpd.getMaximumConnectionDuration())
	            });
	    // Set up reconnect interval timer.
        policyTimer.addTimerReconnectionInterval(cpd.getConnectionDelay());
        // Set up idle timer
        Object idleTimeoutTimer = policyTimer.addTimerIdleTimeout(cpd.getIdleTimeout());            
        // Set up connection duration timer
        Object connectionDurationTimer=policyTimer.addTimerConnectionDuration(cpd.getMaximumConnectionDuration());            
        // Create rules from configuration
        rules = new ManagedConnectionRule[]
    	    {   // Start in a disconnected state
    		    new DefaultDisconnectedConnectionRule(logger),
    		    new ConnectDelayConnectionRule(/* The logger to use */logger,
    									       /* The wait interval between attempts to connect */cpd.getConnectionRetryInterval(),
    									       /* The maximum time period to retry for */cpd.getConnectionRetryDuration(),
    									       /* Connection delay */cpd.getConnectionDelay(),
    									       /* Maximum connection duration */cpd.getMaximumConnectionDuration(),
    									       /* idle timeout */cpd.getIdleTimeout(),
    					                       /* policy timer implementation*/policyTimer,
    					                       /* handle for connection timer*/connectionDurationTimer,
    					                       /* handle for idle timer */idleTimeoutTimer),
    		    /* allow the rules engine to keep a manual override setting */
    		    new ManualOverrideConnectionRule(logger)
    	    };
    }
    /* (non-Javadoc)
     * @see com.ibm.micro.internal.tc.policies.TransmissionControlPolicy#getManagedConnectionRules()
     */
    public ManagedConnectionRule[] getManagedConnectionRules()
    {
        return rules;
    }

   
}
