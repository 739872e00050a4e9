package com.ibm.micro.internal.tc.policies;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.component.PolicyTimer;
import com.ibm.micro.internal.tc.policyDefinitions.AlwaysConnectedConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.policyDefinitions.CalendarConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.policyDefinitions.ConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.policyDefinitions.ManualConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.policyDefinitions.MessageBasedConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.policyDefinitions.TariffBasedConnectionPolicyDefinition;
import com.ibm.micro.logging.Logger;

/**
 * Chooses the policy class from the runtime type of the connection policy definition. A null or
 * unrecognised definition gets an always connected policy with default values rather than an
 * error.
 */
public class TransmissionControlPolicyFactory
{
    /** Class Name for logging */
    private static final String CLASS_NAME = TransmissionControlPolicyFactory.class.getName();

    /**
     * Factory method to create the appropriate TCP given the connection policy definition  
     * @param logger
     * @param cpd definition of connection policy used as input
     * @param tcTimers implementation of the timers used in transmission control
     * @return the created policy, an always connected policy with default values if cpd is null or not recognized
     * @throws TransmissionControlException 
     */
    public static TransmissionControlPolicy createTransmissionControlPolicy(Logger logger,ConnectionPolicyDefinition cpd,PolicyTimer tcTimers) throws TransmissionControlException{
        String METHOD_NAME = "createTransmissionControlPolicy";
        // instanceof is false for null, so a null cpd skips every type check and reaches the null
        // branch. If one definition type extends another, the first matching check wins.
        if (cpd instanceof AlwaysConnectedConnectionPolicyDefinition)
        { // then create an AlwaysConnectedConnectionPolicy using the configured values
            AlwaysConnectedConnectionPolicyDefinition accpd = (AlwaysConnectedConnectionPolicyDefinition)cpd;
            // The cast makes the compiler pick the type-specific overload. Passing cpd uncast
            // would resolve to this same method and recurse without end.
            return createTransmissionControlPolicy(logger,accpd,tcTimers);            
        }
        else if (cpd instanceof CalendarConnectionPolicyDefinition)
        { // then create an CalendarConnectionPolicy using the configured values
            CalendarConnectionPolicyDefinition ccpd = (CalendarConnectionPolicyDefinition)cpd;
            return createTransmissionControlPolicy(logger,ccpd,tcTimers);            
        }
        else if (cpd instanceof ManualConnectionPolicyDefinition)
        { // then create an ManualConnectionPolicy using the configured values
            ManualConnectionPolicyDefinition mcpd = (ManualConnectionPolicyDefinition)cpd;
            return createTransmissionControlPolicy(logger,mcpd,tcTimers);            
        }
        else if (cpd instanceof MessageBasedConnectionPolicyDefinition)
        { // then create an MessageBasedConnectionPolicy using the configured values
            MessageBasedConnectionPolicyDefinition mbcpd = (MessageBasedConnectionPolicyDefinition)cpd;
            return createTransmissionControlPolicy(logger,mbcpd,tcTimers);            
        }
        else if (cpd instanceof TariffBasedConnectionPolicyDefinition)
        { // then create an TariffBasedConnectionPolicy using the configured values
            TariffBasedConnectionPolicyDefinition tbcpd = (TariffBasedConnectionPolicyDefinition)cpd;
            return createTransmissionControlPolicy(logger,tbcpd,tcTimers);            
        }
        else if (null==cpd)
        {
            logger.fine(CLASS_NAME, METHOD_NAME,"17040"); // No connection policy defined so using default
        }
        else
        {
            // Unrecognised definition types are traced by class name and still get the default
            // policy.
            logger.fine(CLASS_NAME, METHOD_NAME,"17041",new Object [] {cpd.getClass().getName()}); // Connection policy type not understood so using default
        }
        // This is reached only for a null or unrecognised definition, and uses the constructor
        // without a definition so the built-in defaults apply.
        return new AlwaysConnectedConnectionPolicy(logger,tcTimers); // Default if no recognized policy
    }

    /**
     * The type-specific overloads each build their matching policy. Watermark exceptions from the
     * calendar and message based constructors pass straight through to the caller.
     */
    static TransmissionControlPolicy createTransmissionControlPolicy(Logger logger, AlwaysConnectedConnectionPolicyDefinition accpd,PolicyTimer tcTimers)
    {
        return new AlwaysConnectedConnectionPolicy(logger, accpd,tcTimers);
    }

    static TransmissionControlPolicy createTransmissionControlPolicy(Logger logger, CalendarConnectionPolicyDefinition ccpd,PolicyTimer tcTimers) throws TransmissionControlException
    {
        return new CalendarConnectionPolicy(logger,ccpd,tcTimers);
    }

    static TransmissionControlPolicy createTransmissionControlPolicy(Logger logger, ManualConnectionPolicyDefinition mcpd,PolicyTimer tcTimers)
    {
        return new ManualConnectionPolicy(logger,mcpd,tcTimers);
    }     

    static TransmissionControlPolicy createTransmissionControlPolicy(Logger logger, MessageBasedConnectionPolicyDefinition mbcpd,PolicyTimer tcTimers)throws TransmissionControlException
    {
        return new MessageBasedConnectionPolicy(logger,mbcpd,tcTimers);
    } 
    
    static TransmissionControlPolicy createTransmissionControlPolicy(Logger logger, TariffBasedConnectionPolicyDefinition tbcpd,PolicyTimer tcTimers)throws TransmissionControlException
    {
        return new TariffBasedConnectionPolicy(logger,tbcpd,tcTimers);
    } 

}
