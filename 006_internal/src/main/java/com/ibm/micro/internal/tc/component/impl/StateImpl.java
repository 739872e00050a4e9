/*
 * StateImpl keeps a transmission-control state record as plain int and boolean fields behind the
 * State getters and setters. The constructor first sets the message priority to its no-messages
 * value and the outbound message count to zero, then calls start. start resets the remaining int
 * settings to Constants.UNSET. Each setter logs the new value at finer level and then stores it
 * unchanged, with no range check. toString lists every field inside braces for log output.
 */
package com.ibm.micro.internal.tc.component.impl;

import com.ibm.micro.internal.tc.Constants;
import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.logging.Logger;

/**
 * None of the fields are computed or checked against each other, so callers keep related values
 * (such as the three start-time parts) consistent themselves.
 */
public class StateImpl implements State
{
    /**
     * Passed as the first argument of every logger call so that entries from this class can be
     * told apart.
     */
    private final static String CLASS_NAME = "com.ibm.micro.internal.tc.component.impl.StateImpl";
    
    /**
     * The constructor assigns this and start uses it at once, so a null logger makes construction
     * fail with a NullPointerException.
     */
    Logger logger = null;
    
    /**
     * Like the other int settings below, this holds Constants.UNSET from start until a setter
     * stores a real value.
     */
    private int connectionDurationOver;
    
    private int connectionStartTimeDay;
    private int connectionStartTimeHour;
    private int connectionStartTimeMinute;
    
    private int idleTimeout;
    private int manualOverride;
    private int manualOverrideConnectionRetryDuration;
    private int manualOverrideConnectionRetryInterval;
    private int manualOverrideIdleTimeout;
    
    /**
     * Unlike the settings above, this and the count below are set only in the constructor and by
     * their setters, never by start.
     */
    private int maxMessagePriority;
    private int totalNumberOfOutboundMessages;
    private int reconnectionInterval;

    /**
     * Java starts both flags as false, and neither the constructor nor start changes them.
     */
    private boolean isPhysicallyConnected;
    private boolean isLogicallyConnected;

    /**
     * Constructor.
     */
    public StateImpl(Logger logger)
    {
        // This must come before the start call below, because start logs through this logger
        // straight away.
        this.logger = logger;
        
        // -2 means no messages
        maxMessagePriority = Constants.MESSAGE_PRIORITY_NO_MESSAGES;
        totalNumberOfOutboundMessages = 0;

        // Calling start here means a new object reports every setting as unset, not as Java's
        // default of zero.
        start();
    }

    /**
     * start can be called again to clear the settings. The priority, the outbound count and both
     * connection flags keep their current values across that call.
     */
    public void start()
    {
        logger.fine(CLASS_NAME, "start","17016");

        // -9 marks a value as unset
        connectionDurationOver = Constants.UNSET;

        // The day, hour and minute are reset together so that no start time is left half filled
        // in.
        connectionStartTimeDay = Constants.UNSET;
        connectionStartTimeHour = Constants.UNSET;
        connectionStartTimeMinute = Constants.UNSET;

        idleTimeout = Constants.UNSET;
        manualOverride = Constants.UNSET;
        manualOverrideConnectionRetryDuration = Constants.UNSET;
        manualOverrideConnectionRetryInterval = Constants.UNSET;
        manualOverrideIdleTimeout = Constants.UNSET;
        reconnectionInterval = Constants.UNSET;
    }

    public int getConnectionDurationOver()
    {
        return connectionDurationOver;
    }

    /**
     * Every setter follows this pattern: log the incoming value, then assign it. Passing
     * Constants.UNSET therefore marks the setting as unset again.
     */
    public void setConnectionDurationOver(int value)
    {
        // The int is boxed because the logger takes its arguments as an Object array.
        logger.finer(CLASS_NAME, "setConnectionDurationOver","17017",new Object[] { new Integer(value) });
        connectionDurationOver = value;
    }

    public int getConnectionStartTimeDay()
    {
        return connectionStartTimeDay;
    }

    public void setConnectionStartTimeDay(int value)
    {
        logger.finer(CLASS_NAME, "setConnectionStartTimeDay","17018",new Object[] { new Integer(value) });
        connectionStartTimeDay = value;
    }

    public int getConnectionStartTimeHour()
    {
        return connectionStartTimeHour;
    }

    public void setConnectionStartTimeHour(int value)
    {
        logger.finer(CLASS_NAME, "setConnectionStartTimeHour","17019",new Object[] { new Integer(value) });
        connectionStartTimeHour = value;
    }

    public int getConnectionStartTimeMinute()
    {
        return connectionStartTimeMinute;
    }

    public void setConnectionStartTimeMinute(int value)
    {
        logger.finer(CLASS_NAME, "setConnectionStartTimeMinute","17020",new Object[] { new Integer(value) });
        connectionStartTimeMinute = value;
    }

    public int getIdleTimeout()
    {
        return idleTimeout;
    }

    public void setIdleTimeout(int value)
    {
        logger.finer(CLASS_NAME, "setIdleTimeout","17021",new Object[] { new Integer(value) });
        idleTimeout = value;
    }

    public int getManualOverride()
    {
        return manualOverride;
    }

    public void setManualOverride(int value)
    {
        logger.finer(CLASS_NAME, "setManualOverride","17022",new Object[] { new Integer(value) });
        manualOverride = value;
    }

    public int getManualOverrideConnectionRetryDuration()
    {
        return manualOverrideConnectionRetryDuration;
    }

    public void setManualOverrideConnectionRetryDuration(int value)
    {
        logger.finer(CLASS_NAME, "setManualOverrideConnectionRetryDuration","17023",new Object[] { new Integer(value) });
        manualOverrideConnectionRetryDuration = value;
    }

    public int getManualOverrideConnectionRetryInterval()
    {
        return manualOverrideConnectionRetryInterval;
    }

    public void setManualOverrideConnectionRetryInterval(int value)
    {
        logger.finer(CLASS_NAME, "setManualOverrideConnectionRetryInterval","17024",new Object[] { new Integer(value) });
        manualOverrideConnectionRetryInterval = value;
    }

    public int getManualOverrideIdleTimeout()
    {
        return manualOverrideIdleTimeout;
    }

    public void setManualOverrideIdleTimeout(int value)
    {
        logger.finer(CLASS_NAME, "setManualOverrideIdleTimeout","17025",new Object[] { new Integer(value) });
        manualOverrideIdleTimeout = value;
    }

    public int getMaxMessagePriority()
    {
        return maxMessagePriority;
    }

    /**
     * toString recognises three special values here, Constants.UNSET, MESSAGE_PRIORITY_NO_MESSAGES
     * and MESSAGE_PRIORITY_NO_PRIORITY, and labels each one.
     */
    public void setMaxMessagePriority(int value)
    {
        logger.finer(CLASS_NAME, "setMaxMessagePriority","17026",new Object[] { new Integer(value) });
        maxMessagePriority = value;
    }

    public int getTotalNumberOfOutboundMessages()
    {
        return totalNumberOfOutboundMessages;
    }

    /**
     * The count is stored as given, and no other state in this class is changed to match it.
     */
    public void setTotalNumberOfOutboundMessages(int value)
    {
        logger.finer(CLASS_NAME, "setTotalNumberOfOutboundMessages","17027",new Object[] { new Integer(value) });
        totalNumberOfOutboundMessages = value;
    }

    public int getReconnectionInterval()
    {
        return reconnectionInterval;
    }

    public void setReconnectionInterval(int value)
    {
        logger.finer(CLASS_NAME, "setReconnectionInterval","17028",new Object[] { new Integer(value) });
        reconnectionInterval = value;
    }

    public boolean isPhysicallyConnected()
    {
        return isPhysicallyConnected;
    }

    /**
     * Only the flag is stored; the logically-connected flag is independent and not updated with
     * it.
     */
    public void setPhysicallyConnected(boolean value)
    {
        logger.finer(CLASS_NAME, "setPhysicallyConnected","17029",new Object[] { new Boolean(value) });
        isPhysicallyConnected = value;
    }

    public boolean isLogicallyConnected()
    {
        return isLogicallyConnected;
    }

    public void setLogicallyConnected(boolean value)
    {
        logger.finer(CLASS_NAME, "setLogicallyConnected","17030",new Object[] { new Boolean(value) });
    	isLogicallyConnected = value;
    }

    /**
     * Returns a string representation of this object.
     * @return a string representation of this object
     */
    public String toString()
    {
        // The output is one brace-enclosed list of name=value pairs, read through the getters.
        StringBuffer result = new StringBuffer();
        result.append("{");

        result.append("connectionDurationOver=");
        result.append(getConnectionDurationOver());
        result.append(",");

        result.append("connectionStartTimeDay=");
        result.append(getConnectionStartTimeDay());
        result.append(",");

        result.append("connectionStartTimeHour=");
        result.append(getConnectionStartTimeHour());
        result.append(",");

        result.append("connectionStartTimeMinute=");
        result.append(getConnectionStartTimeMinute());
        result.append(",");

        result.append("idleTimeout=");
        result.append(getIdleTimeout());
        result.append(",");

        result.append("manualOverride=");
        result.append(getManualOverride());
        result.append(",");

        result.append("manualOverrideConnectionRetryDuration=");
        result.append(getManualOverrideConnectionRetryDuration());
        result.append(",");

        result.append("manualOverrideConnectionRetryInterval=");
        result.append(getManualOverrideConnectionRetryInterval());
        result.append(",");

        result.append("manualOverrideIdleTimeout=");
        result.append(getManualOverrideIdleTimeout());
        result.append(",");

        result.append("maxMessagePriority=");
        result.append(getMaxMessagePriority());
        // The label goes straight after the number, so a no-messages priority prints as the value
        // followed by "(NO_MESSAGES)". Any other priority gets no label.
        if(Constants.UNSET == getMaxMessagePriority())
            result.append("(UNSET)");
        else if(Constants.MESSAGE_PRIORITY_NO_MESSAGES == getMaxMessagePriority())
            result.append("(NO_MESSAGES)");
        else if(Constants.MESSAGE_PRIORITY_NO_PRIORITY == getMaxMessagePriority())
            result.append("(NO_PRIORITY)");
        result.append(",");

        // From here the output no longer follows field order: reconnectionInterval comes before
        // the outbound count, and the logical flag comes before the physical one.
        result.append("reconnectionInterval=");
        result.append(getReconnectionInterval());
        result.append(",");

        result.append("totalNumberOfOutboundMessages=");
        result.append(getTotalNumberOfOutboundMessages());
        result.append(",");

        result.append("isLogicallyConnected=");
        result.append(isLogicallyConnected());
        result.append(",");

        // As the last entry, this one is followed by the closing brace and not by a comma.
        result.append("isPhysicallyConnected=");
        result.append(isPhysicallyConnected());

        result.append("}");
        
        return result.toString();
    }
}
