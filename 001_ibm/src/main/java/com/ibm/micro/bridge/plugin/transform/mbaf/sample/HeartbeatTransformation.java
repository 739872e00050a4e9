package com.ibm.micro.bridge.plugin.transform.mbaf.sample;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.kimono.premises.bridge.util.PremisesBridgeUtility;
import com.ibm.kimono.premises.bridge.util.PropertiesUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.transformation.Transformation;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Transformation implementation that builds a Premises Unified Message Format
 * message containing the status (heartbeat) of a controller. 
 * The current date, the controller (a segment of the source resource name) and
 * the original message body are inserted, in that order, at the positions
 * marked by the message regex within the message template.
 *  
 * <p>The new <code>Bridge</code> message will have the same properties and source resource name as the 
 * original <code>Bridge</code> message, but will replace the body with the 
 * newly built message.
 */
public class HeartbeatTransformation
    implements Transformation
{
    /** Copyright statement. */
    private static final String COPYRIGHT = 
        "(C) COPYRIGHT International Business Machines Corp., 2003, 2004. All Rights Reserved * Licensed Materials - Property of IBM US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; 
    
    /** Property, default value and description strings. */
    
    /** Property name of controller index. */
    public static final String PROPERTY_CONTROLLER_INDEX = "controller.index"; 
    /** Property value for controller index. */
    public static final String DEFAULT_CONTROLLER_INDEX = "2"; 
    
    /** Property name of message regex. */
    public static final String PROPERTY_MESSAGE_REGEX = "message.regex"; 
    /** Property value for regex defining message replacement text. */
    public static final String DEFAULT_MESSAGE_REGEX = "~"; 
    
    /** Property name of message template. */
    public static final String PROPERTY_MESSAGE = "message"; 
    /** Property value for message template. */
    public static final String DEFAULT_MESSAGE =
        "<?xml version='1.0' encoding='UTF-8'?><ibmprem:ibm-premises-unified-format dts='~' "
        + "xmlns:ibmprem='http://www.ibm.com' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
        + "xsi:schemaLocation='http://www.ibm.com IBMPremisesUnifiedMessageFormat.xsd'>" 
        + "<event controller='~' type='heartbeat'>" 
        + "<argument name='message' value='~'/>" 
        + "</event></ibmprem:ibm-premises-unified-format>"; 
    
    /** Message template. */
    protected String myMessage = DEFAULT_MESSAGE;
    /** Controller index. */
    protected int myControllerIndex = Integer.parseInt(DEFAULT_CONTROLLER_INDEX);
    /** Regex string used to defined substitution text in the message template. */
    protected String myMessageRegex = DEFAULT_MESSAGE_REGEX;



    /**
     * Transforms the <code>Bridge</code> message as follows.
     * 
     * <p>The message template is assigned as a property <code>PROPERTY_MESSAGE</code>
     * of this class.
     * 
     * <p>The regular expression marking the substitution positions in the template
     * is assigned as a property <code>PROPERTY_MESSAGE_REGEX</code> of this class.
     * The first match is replaced by the current date, the second by the controller
     * and the third by the body of the <code>Bridge</code> message.
     * 
     * <p>The controller is the segment of the source resource name at the
     * position given by the property <code>PROPERTY_CONTROLLER_INDEX</code>.
     * 
     * @param originalMessage the original message to transform.
     * 
     * @return the transformed message.
     * 
     * @throws BridgeException if any processing error occurs.
     */
    public BridgeMessage doTransformation(BridgeMessage originalMessage)
        throws BridgeException
    {
        try
        {
            byte[] newMessage;
            
            // add an event with controller status information
            newMessage = myMessage
                .replaceFirst(
                    myMessageRegex,
                    PremisesBridgeUtility.formatDate(System.currentTimeMillis()))
                .replaceFirst(
                    myMessageRegex,
                    PremisesBridgeUtility.escapeRegexSpecialCharacters(PremisesBridgeUtility.extractTopicSegment(originalMessage.getSourceResourceName(), myControllerIndex)))
                .replaceFirst(
                    myMessageRegex,
                    PremisesBridgeUtility.escapeRegexSpecialCharacters(new String(originalMessage.getMessageBody(), StandardCharsets.UTF_8)))
                .getBytes(StandardCharsets.UTF_8);
            
            // assign constructed message body to original
            originalMessage.setMessageBody(newMessage);
            
            LogUtility.logInfo(this,
                "doTransform() -> transformed message (after decoding) = " + getBridgeMessageInfo(originalMessage)); //$NON-NLS-1$
            
            // return the new message
            return originalMessage;
        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            LogUtility.logError(
                this,
                "doTransform() -> error while parsing topic: " + illegalArgumentException.getMessage(), //$NON-NLS-1$
                    illegalArgumentException);
        
            throw new BridgeException(illegalArgumentException.getMessage());
        }
    }
    /**
     * Gets relevant <code>BridgeMessage</code> information based on the following
     * properties: message properties, resource name, source resource name, and
     * message body.
     * 
     * @param bridgeMessage the BridgeMessage to get information about.
     * 
     * @return a string containing information about the specified message.
     */
    protected String getBridgeMessageInfo(BridgeMessage bridgeMessage) 
    {
        StringBuffer info = new StringBuffer();
        
        info.append("properties="); //$NON-NLS-1$
        info.append(bridgeMessage.getMessageProperties());
        info.append(",resourceName="); //$NON-NLS-1$
        info.append(bridgeMessage.getResourceName());
        info.append(",sourceResourceName="); //$NON-NLS-1$
        try
        {
            info.append(bridgeMessage.getSourceResourceName());
        }
        catch (BridgeException bridgeException)
        {
            // ignore; doesn't matter
            LogUtility.logDebug(this, "getBridgeMessageInfo() -> error while retrieving source resource name", bridgeException); //$NON-NLS-1$
            
            info.append("[").append("exceptionMessage=").append(bridgeException.getMessage()).append("]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        info.append(",body="); //$NON-NLS-1$
        info.append(new String(bridgeMessage.getMessageBody()));
        
        return info.toString();
    }
    /**
     * Initialises the controller index, message template and message regex parameters.
     * 
     * @param properties the properties to use when initialising.
     * 
     * @throws BridgeException if an error occurs during initialisation.
     */
    public void initialise(Properties properties) 
        throws BridgeException
    {
        // use PropertiesUtility when looking up the required property
        PropertiesUtility propertiesUtility = new PropertiesUtility(properties);
        
        myControllerIndex = propertiesUtility.getIntegerProperty(
            PROPERTY_CONTROLLER_INDEX,
            Integer.parseInt(DEFAULT_CONTROLLER_INDEX));
        
        myMessage = propertiesUtility.getProperty(
            PROPERTY_MESSAGE,
            DEFAULT_MESSAGE);
        
        myMessageRegex = propertiesUtility.getProperty(
            PROPERTY_MESSAGE_REGEX,
            DEFAULT_MESSAGE_REGEX);
    }
}
