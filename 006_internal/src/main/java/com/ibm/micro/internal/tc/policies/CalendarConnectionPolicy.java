package com.ibm.micro.internal.tc.policies;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.component.PolicyTimer;
import com.ibm.micro.internal.tc.exceptions.PriorityWatermarksEqualException;
import com.ibm.micro.internal.tc.exceptions.PriorityWatermarksReversedException;
import com.ibm.micro.internal.tc.exceptions.VolumeWatermarksEqualException;
import com.ibm.micro.internal.tc.exceptions.VolumeWatermarksReversedException;
import com.ibm.micro.internal.tc.policyDefinitions.CalendarConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.rules.ManagedConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.ConnectTimeConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.DefaultDisconnectedConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.ManualOverrideConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.MessagePriorityConnectionRule;
import com.ibm.micro.internal.tc.rules.impl.MessageVolumeConnectionRule;
import com.ibm.micro.logging.Logger;

import java.util.ArrayList;

/**
 * Calendar connection policy which allows the user to choose/define explicit connection times 
 * (days of week, hours and minutes). If rising message volumes or priorities exceed the
 * specified watermarks then the connection is also opened.
 */
public class CalendarConnectionPolicy implements TransmissionControlPolicy{

    /** Class Name for logging */
    private static final String CLASS_NAME = CalendarConnectionPolicy.class.getName();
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
    public CalendarConnectionPolicy(Logger logger, CalendarConnectionPolicyDefinition cpd, PolicyTimer policyTimer) throws TransmissionControlException
    {
        // cpd is read by the trace below before any checks, so a null definition fails here rather
        // than in validation.
        this.logger = logger;
        
        // trace parameters
        logger.fine(CLASS_NAME,"constructor","17090",new Object [] {
                    traceFormat(cpd.getConnectDaysOfWeek())
                ,   traceFormat(cpd.getConnectHours())
                ,   traceFormat(cpd.getConnectMinutes())
                ,   new Integer(cpd.getConnectionRetryDuration())
                ,   new Integer(cpd.getConnectionRetryInterval())
                ,   new Integer(cpd.getIdleTimeout())
                ,   new Integer(cpd.getMaximumConnectionDuration())
                ,   new Integer(cpd.getMessagePriorityHighWatermark())
                ,   new Integer(cpd.getMessagePriorityLowWatermark())
                ,   new Integer(cpd.getMesssageVolumeHighWatermark())
                ,   new Integer(cpd.getMesssageVolumeLowWatermark())
        });
        // Creating is same as creating a MessageBasedConnection policy but with a different connect rule
        // Set up Watermarks if present and non-zero
        if (cpd.getMessagePriorityHighWatermark() == cpd.getMessagePriorityLowWatermark()) // equal watermarks are only allowed when both are zero
        {
            // Equal watermarks are accepted only when both are zero, and then no priority rule is
            // created. Any other equal pair, such as 5 and 5, throws.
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
            // High must be greater than low, so high 3 with low 7 throws. Validation runs before
            // any timer is registered, so a rejected definition leaves policyTimer untouched.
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
        // connect time, and manual override last. With both watermark pairs at zero only three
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
        // Set up connection start time timer.
        policyTimer.addTimerConnectionStartTime(cpd.getConnectDaysOfWeek(),cpd.getConnectHours(),cpd.getConnectMinutes());        
        // Set up idle timer
        Object idleTimeoutHandle = policyTimer.addTimerIdleTimeout(cpd.getIdleTimeout());            
        // Set up connection duration timer
        Object connectionDurationHandle=policyTimer.addTimerConnectionDuration(cpd.getMaximumConnectionDuration());            
                
        // The idle and duration handles passed here come from the timer registrations above, so
        // those registrations must happen before this rule is built.
        rulesList.add(                
                /* Removed from disconnected state when reconnect condition is met */
                new ConnectTimeConnectionRule(/* The logger to use */logger,
                /* The wait interval between attempts to connect */cpd.getConnectionRetryInterval(),
                /* The maximum time period to retry for */cpd.getConnectionRetryDuration(),
                /* times permitted for connection */cpd.getConnectDaysOfWeek(),cpd.getConnectHours(),cpd.getConnectMinutes(),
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
    /**
     * Formats an int array for trace, e.g. "[1,2,3]" or "null"
     */
    private String traceFormat(int[] array)
    {
        // Used only for trace output. {1,2,3} gives "[1,2,3]", an empty array gives "[]", and null
        // gives "null".
        String formatted;
        if (null == array)
        {
            formatted = "null";
        }
        else
        {
            formatted = "[";
            for (int i=0;i<array.length;i++)
            {
                int value = array[i];
                // A comma goes before every element except the first.
                formatted = formatted + (0==i ? "" : ",") + value;
            }
            formatted = formatted + "]";
        }
        return formatted;
    }

}
