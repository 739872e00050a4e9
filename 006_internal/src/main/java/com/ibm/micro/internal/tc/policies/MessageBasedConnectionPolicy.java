package com.ibm.micro.internal.tc.policies;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.component.PolicyTimer;
import com.ibm.micro.internal.tc.exceptions.PriorityWatermarksEqualException;
import com.ibm.micro.internal.tc.exceptions.PriorityWatermarksReversedException;
import com.ibm.micro.internal.tc.exceptions.VolumeWatermarksEqualException;
import com.ibm.micro.internal.tc.exceptions.VolumeWatermarksReversedException;
import com.ibm.micro.internal.tc.policyDefinitions.MessageBasedConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.rules.ManagedConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.ConnectDelayConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.DefaultDisconnectedConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.ManualOverrideConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.MessagePriorityConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.MessageVolumeConnectionRule;
import com.ibm.micro.logging.Logger;

import java.util.ArrayList;

/**
 * Message Based Connection Policy.  The connection is managed using the connection delay,
 * idle timeout and maximum connection duration settings. Also if rising
 * message volumes or priorities exceed the specified watermarks then also open the connection.
 */
public class MessageBasedConnectionPolicy implements TransmissionControlPolicy{
    /** Class Name for logging */
    private static final String CLASS_NAME = MessageBasedConnectionPolicy.class.getName();
    private Logger logger = null;    
    
    /**
     * Managed Connection Rules
     */
    private ManagedConnectionRule[] rules;
    private boolean ignorePriority=false;
    private boolean ignoreVolume=false;
    
    /**
     * @param logger
     * @param cpd
     * @throws TransmissionControlException
     */
    public MessageBasedConnectionPolicy(Logger logger,MessageBasedConnectionPolicyDefinition cpd, PolicyTimer policyTimer) throws TransmissionControlException
    {
        // cpd is read by the trace below before any checks, so a null definition fails here rather
        // than in validation.
        this.logger = logger;
        
        // trace parameters
        logger.fine(CLASS_NAME,"constructor","17092",new Object [] {
                    new Integer(cpd.getConnectionDelay())
                ,   new Integer(cpd.getConnectionRetryDuration())
                ,   new Integer(cpd.getConnectionRetryInterval())
                ,   new Integer(cpd.getIdleTimeout())
                ,   new Integer(cpd.getMaximumConnectionDuration())
                ,   new Integer(cpd.getMessagePriorityHighWatermark())
                ,   new Integer(cpd.getMessagePriorityLowWatermark())
                ,   new Integer(cpd.getMesssageVolumeHighWatermark())
                ,   new Integer(cpd.getMesssageVolumeLowWatermark())
        });
        
        // Set up Watermarks if present and non-zero
        if (cpd.getMessagePriorityHighWatermark() == cpd.getMessagePriorityLowWatermark()) // equal watermarks are only allowed when both are zero
        {
            // Equal watermarks are accepted only when both are zero, and then no priority rule is
            // created. Any other equal pair, such as 5 and 5, throws
            // PriorityWatermarksEqualException.
            if (0 != cpd.getMessagePriorityHighWatermark())
            {
                throw new PriorityWatermarksEqualException(cpd.getMessagePriorityHighWatermark());
            }
            else
            {
                ignorePriority=true; // This means don't create a connection rule that is sensitive to message priority thresholds
            }
        }
        else if (cpd.getMessagePriorityHighWatermark() < cpd.getMessagePriorityLowWatermark()) // the high threshold is less than the low threshold
        {
            // High must be greater than low, so high 3 with low 7 throws. This happens before any
            // timer is registered, so a rejected definition leaves policyTimer untouched.
            throw new PriorityWatermarksReversedException(cpd.getMessagePriorityHighWatermark(),cpd.getMessagePriorityLowWatermark());            
        }
        // Volume watermarks follow the same rules as priority. Both zero leaves out the volume
        // rule, and any other equal or reversed pair throws.
        if (cpd.getMesssageVolumeHighWatermark() == cpd.getMesssageVolumeLowWatermark()) // If one is the same as the other
        {
            if (0 != cpd.getMesssageVolumeHighWatermark())
            {
                throw new VolumeWatermarksEqualException(cpd.getMesssageVolumeHighWatermark());
            }
            else
            {
                ignoreVolume=true;
            }
        }
        else if (cpd.getMesssageVolumeHighWatermark() < cpd.getMesssageVolumeLowWatermark()) // the high threshold is less than the low threshold
        {
            throw new VolumeWatermarksReversedException(cpd.getMesssageVolumeHighWatermark(),cpd.getMesssageVolumeLowWatermark());                
        }

        // Final rule order is: default disconnected, priority if enabled, volume if enabled,
        // connect delay, and manual override last. With both watermark pairs at zero only three
        // rules remain.
        ArrayList rulesList = new ArrayList();
        /* Start in disconnected state */
        rulesList.add(new DefaultDisconnectedConnectionRule(logger));
        if (!ignorePriority)
        {
            rulesList.add(                
                /* Removed from disconnected state when queued message priorities become high */
                new MessagePriorityConnectionRule(logger,cpd.getConnectionRetryInterval(), cpd.getConnectionRetryDuration(), cpd.getMessagePriorityHighWatermark(), cpd.getMessagePriorityLowWatermark()));
        }
        if (!ignoreVolume)
        {
            rulesList.add(                
                /* Removed from disconnected state when queued message volumes become high */
                new MessageVolumeConnectionRule(logger,cpd.getConnectionRetryInterval(), cpd.getConnectionRetryDuration(), cpd.getMesssageVolumeHighWatermark(), cpd.getMesssageVolumeLowWatermark()));            
        }
        // Set up reconnect interval timer.
        policyTimer.addTimerReconnectionInterval(cpd.getConnectionDelay());
        // Set up idle timer
        Object idleTimeoutHandle = policyTimer.addTimerIdleTimeout(cpd.getIdleTimeout());            
        // Set up connection duration timer
        Object connectionDurationHandle=policyTimer.addTimerConnectionDuration(cpd.getMaximumConnectionDuration());            
                
        // The idle and duration handles passed here come from the timer registrations above, so
        // those registrations must happen before this rule is built.
        rulesList.add(                
                /* Removed from disconnected state when reconnect condition is met */
                new ConnectDelayConnectionRule(/* The logger to use */logger,
                /* The wait interval between attempts to connect */cpd.getConnectionRetryInterval(),
                /* The maximum time period to retry for */cpd.getConnectionRetryDuration(),
                /* Connection delay */cpd.getConnectionDelay(),
                /* Maximum connection duration */cpd.getMaximumConnectionDuration(),
                /* idle timeout */cpd.getIdleTimeout(),
                /* policy timer implementation*/policyTimer,
                /* handle for connection timer*/connectionDurationHandle,
                /* handle for idle timer */idleTimeoutHandle));
        /* allow the rules engine to keep a manual override setting */
        rulesList.add(new ManualOverrideConnectionRule(logger));

        // The empty typed array makes toArray return a ManagedConnectionRule[] sized to the list.
        // The cast is needed because the raw ArrayList declares Object[].
        rules = new ManagedConnectionRule[0];
        
        rules = (ManagedConnectionRule[]) rulesList.toArray(rules);
    }
    /* (non-Javadoc)
     * @see com.ibm.micro.internal.tc.policies.TransmissionControlPolicy#getManagedConnectionRules()
     */
    public ManagedConnectionRule[] getManagedConnectionRules() {
        return rules;
    }
 
}
