package com.ibm.micro.bridge.plugin.transform.mbaf.sample;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.kimono.premises.bridge.util.PropertiesUtility;
import com.ibm.kimono.premises.bridge.util.XmlUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafObjectEncoder;
import com.ibm.micro.bridge.transformation.Transformation;

import java.util.Properties;
import java.util.regex.Matcher;

import org.w3c.dom.Document;

/**
 * Transformation implementation that takes as input a message written in
 * Premises Unified Message Format and converts it to a command message
 * suitable for sending to the Edge.
 * 
 * <p>The message key (an XML attribute value) selects one of three message
 * types: external validation, start read and stop read. For each type, the
 * topic is built from a configured topic template with the location from the
 * XML document, and the body is set to the configured or extracted payload.
 * 
 * <p>All default property values are guaranteed to be not <code>null</code>.
 * 
 * <p>The input message is expected to contain a <code>body</code>, containing an xml message.
 */
public class PremisesToEdgeTransformation
    implements Transformation
{
    /** Copyright statement. */
    private static final String COPYRIGHT = 
        "(C) COPYRIGHT International Business Machines Corp., 2003, 2004. All Rights Reserved * Licensed Materials - Property of IBM US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
    
    /** Property, default value and description strings. */
    
    /** Property name of topic regex. */
    public static final String PROPERTY_TOPIC_REGEX = "topic.regex"; //$NON-NLS-1$
    /** Property value for regex defining the location component of a topic. */
    public static final String DEFAULT_TOPIC_REGEX = "\\+"; //$NON-NLS-1$
    
    /** Property name of topic for a start read message. */
    public static final String PROPERTY_TOPIC_START_READ = "topic.start.read"; //$NON-NLS-1$
    /** Property name of topic for a stop read message. */
    public static final String PROPERTY_TOPIC_STOP_READ = "topic.stop.read"; //$NON-NLS-1$
    /** Property name of topic for a validation message. */
    public static final String PROPERTY_TOPIC_VALIDATION = "topic.validation"; //$NON-NLS-1$
    /** Property value for start read message topic. */
    public static final String DEFAULT_TOPIC_START_READ = "receiving/portal/+/command/portal"; //$NON-NLS-1$
    /** Property value for stop read message topic. */
    public static final String DEFAULT_TOPIC_STOP_READ = "receiving/portal/+/command/portal"; //$NON-NLS-1$
    /** Property value for validation message topic. */
    public static final String DEFAULT_TOPIC_VALIDATION = "receiving/portal/+/command/feedback"; //$NON-NLS-1$

    /** Property name of message for a start read message. */
    public static final String PROPERTY_MESSAGE_START_READ = "message.start.read"; //$NON-NLS-1$
    /** Property name of message for a stop read message. */
    public static final String PROPERTY_MESSAGE_STOP_READ = "message.stop.read"; //$NON-NLS-1$
    /** Property value for a start read message. */
    public static final String DEFAULT_MESSAGE_START_READ = "ON"; //$NON-NLS-1$
    /** Property value for a stop read message. */
    public static final String DEFAULT_MESSAGE_STOP_READ = "OFF"; //$NON-NLS-1$

    /** Property name of the XML request element name. */
    public static final String PROPERTY_XML_ELEMENT_COMMAND = "xml.element.command"; //$NON-NLS-1$
    /** Property value for the XML request element name. */
    public static final String DEFAULT_XML_ELEMENT_COMMAND = "request"; //$NON-NLS-1$
    /** Property name of the XML response element name. */
    public static final String PROPERTY_XML_ELEMENT_RESPONSE = "xml.element.response"; //$NON-NLS-1$
    /** Property value for the XML response element name. */
    public static final String DEFAULT_XML_ELEMENT_RESPONSE = "response"; //$NON-NLS-1$
    /** Property name of the XML validation element name. */
    public static final String PROPERTY_XML_ELEMENT_VALIDATION = "xml.element.validation"; //$NON-NLS-1$
    /** Property value for the XML validation element name. */
    public static final String DEFAULT_XML_ELEMENT_VALIDATION = "result"; //$NON-NLS-1$
    
    /** Property name of the XML attribute key. */
    public static final String PROPERTY_XML_ATTRIBUTE_KEY = "xml.attribute.key"; //$NON-NLS-1$
    /** Property value for the XML attribute key. */
    public static final String DEFAULT_XML_ATTRIBUTE_KEY = "type"; //$NON-NLS-1$
    /** Property name of the XML attribute location. */
    public static final String PROPERTY_XML_ATTRIBUTE_LOCATION = "xml.attribute.location"; //$NON-NLS-1$
    /** Property value for the XML attribute location. */
    public static final String DEFAULT_XML_ATTRIBUTE_LOCATION = "location"; //$NON-NLS-1$
    /** Property name of the XML attribute validation. */
    public static final String PROPERTY_XML_ATTRIBUTE_VALIDATION = "xml.attribute.validation"; //$NON-NLS-1$
    /** Property value for the XML attribute validation. */
    public static final String DEFAULT_XML_ATTRIBUTE_VALIDATION = "value"; //$NON-NLS-1$

    /** Property name of the Premises bridge message (match) key corresponding to a start read status request. */
    public static final String PROPERTY_KEY_START_READ = "key.start.read"; //$NON-NLS-1$
    /** Property name of the Premises bridge message (match) key corresponding to a stop read status request. */
    public static final String PROPERTY_KEY_STOP_READ = "key.stop.read"; //$NON-NLS-1$
    /** Property name of the Premises bridge message (match) key corresponding to an external (controller) validation message. */
    public static final String PROPERTY_KEY_VALIDATION = "key.validation"; //$NON-NLS-1$
    /** Property value for the Premises bridge message (match) key corresponding to a start read status request. */
    public static final String DEFAULT_KEY_START_READ = "start_reading"; //$NON-NLS-1$
    /** Property value for the Premises bridge message (match) key corresponding to a stop read status request. */
    public static final String DEFAULT_KEY_STOP_READ = "stop_reading"; //$NON-NLS-1$
    /** Property value for the Premises bridge message (match) key corresponding to an external (controller) validation message. */
    public static final String DEFAULT_KEY_VALIDATION = "external_validation"; //$NON-NLS-1$
    
    /** Start read topic. */
    protected String myTopicStartRead = DEFAULT_TOPIC_START_READ;
    /** Stop read topic. */
    protected String myTopicStopRead = DEFAULT_TOPIC_STOP_READ;
    /** Validation topic. */
    protected String myTopicValidation = DEFAULT_TOPIC_VALIDATION;
    
    /** Start read message. */
    protected String myMessageStartRead = DEFAULT_MESSAGE_START_READ;
    /** Stop read message. */
    protected String myMessageStopRead = DEFAULT_MESSAGE_STOP_READ;
    
    /** Regex string defining the location component in the topic templates. */
    protected String myTopicRegex = DEFAULT_TOPIC_REGEX;
    
    /** Requested controller status. */
    protected String myXmlElementCommand = DEFAULT_XML_ELEMENT_COMMAND;
    /** Controller response to a requested controller status. */
    protected String myXmlElementResponse = DEFAULT_XML_ELEMENT_RESPONSE;
    /** Result of the controller response to a requested controller status. */
    protected String myXmlElementValidation = DEFAULT_XML_ELEMENT_VALIDATION;
    
    /** XML Attribute key. */
    protected String myXmlAttributeKey = DEFAULT_XML_ATTRIBUTE_KEY;
    /** XML Attribute location. */
    protected String myXmlAttributeLocation = DEFAULT_XML_ATTRIBUTE_LOCATION;
    /** XML Attribute validation. */
    protected String myXmlAttributeValidation = DEFAULT_XML_ATTRIBUTE_VALIDATION;

    /** Matches a start read status. */
    protected String myKeyStartRead = DEFAULT_KEY_START_READ;
    /** Matches a stop read status. */
    protected String myKeyStopRead = DEFAULT_KEY_STOP_READ;
    /** Matches an external (controller) validation status. */
    protected String myKeyValidation = DEFAULT_KEY_VALIDATION;


    /**
     * Transforms the <code>Bridge</code> message as follows.
     * 
     * <p>The body of the original <code>Bridge</code> message is an XML document.
     * The value of its key attribute (<code>myXmlAttributeKey</code>) selects the
     * transformation:
     * <ul><li>validation key: validation topic, with the validation value followed
     * by <code>ED</code> as payload</li>
     * <li>start read key: start read topic and message</li>
     * <li>stop read key: stop read topic and message</li></ul>
     * Any other key value halts the transformation.
     *
     * <p>The location component of the topic is placed in the topic regex position,
     * using the location information contained in the XML document.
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
            BridgeMessage newMessage = originalMessage; 
            
            Document document;
            String bridgeMessageCommand;
        
            document = XmlUtility.getDocument(new String(originalMessage.getMessageBody()));
                
            // get the message's command
            bridgeMessageCommand = XmlUtility.findAttributeValue(myXmlAttributeKey, document);
                
            if (myKeyValidation.equals(bridgeMessageCommand))
            {
                newMessage = transform(originalMessage, getLocation(document), myTopicValidation, getPayload(document));
            }
            else
            if (myKeyStartRead.equals(bridgeMessageCommand))
            {
                newMessage = transform(originalMessage, getLocation(document), myTopicStartRead, myMessageStartRead);
            }
            else
            if (myKeyStopRead.equals(bridgeMessageCommand))
            {
                newMessage = transform(originalMessage, getLocation(document), myTopicStopRead, myMessageStopRead);
            }
            else
            {
                LogUtility.logError(this, 
                    "doTransform() -> unrecognized key value: '" + bridgeMessageCommand + "'; transformation halted"); //$NON-NLS-1$ //$NON-NLS-2$
                throw new BridgeException(
                    "unrecognized key value: '" + bridgeMessageCommand + "'; transformation halted"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            // return the new message
            return newMessage;
        }
        catch (Exception e)
        {
            LogUtility.logError(
                this,
                "doTransform() -> error while transforming message: error = " + e.getMessage() + ", message = " + new String(originalMessage.getMessageBody()), //$NON-NLS-1$ //$NON-NLS-2$
                    e);
        
            throw new BridgeException(e.getMessage());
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
     * Gets the location information (corresponding to the topic regex position) 
     * described by <code>myXmlAttributeLocation</code> from a specified
     * XML document.
     * 
     * @param document the Document to search.
     * 
     * @return the location value in the specified Document.
     */
    private String getLocation(Document document)
    {
        return XmlUtility.findValue(myXmlAttributeLocation, document);
    }
    /**
     * Gets the controller validation information from the attribute
     * <code>myXmlAttributeValidation</code> of the element
     * <code>myXmlElementValidation</code> in a specified XML document,
     * followed by <code>ED</code>.
     * 
     * @param document a Document containing the information of interest.
     * 
     * @return the controller validation information followed by <code>ED</code>,
     * 		or <code>null</code> when it could not be found.
     */
    private String getPayload(Document document)
    {
        // return null when the element/attribute could not be found
        String value = XmlUtility.findAttributeValue(myXmlAttributeValidation, myXmlElementValidation, document);
        
        return (value == null) ? null : value + "ED";  //$NON-NLS-1$
    }
    /**
     * Initialises the set of property values.
     * 
     * @param properties the set of property values to use when initialising.
     * 
     * @throws BridgeException if an error occurs during initialisation.
     */
    public void initialise(Properties properties) 
        throws BridgeException
    {
        PropertiesUtility propertiesUtility = new PropertiesUtility(properties);
        
        myKeyStartRead = propertiesUtility.getProperty(
            PROPERTY_KEY_START_READ, 
                DEFAULT_KEY_START_READ);
        myKeyStopRead = propertiesUtility.getProperty(
            PROPERTY_KEY_STOP_READ, 
                DEFAULT_KEY_STOP_READ);
        myKeyValidation = propertiesUtility.getProperty(
            PROPERTY_KEY_VALIDATION, 
                DEFAULT_KEY_VALIDATION);
        myMessageStartRead = propertiesUtility.getProperty(
            PROPERTY_MESSAGE_START_READ, 
                DEFAULT_MESSAGE_START_READ);
        myMessageStopRead = propertiesUtility.getProperty(
            PROPERTY_MESSAGE_STOP_READ, 
                DEFAULT_MESSAGE_STOP_READ);
        myTopicRegex = propertiesUtility.getProperty(
            PROPERTY_TOPIC_REGEX, 
                DEFAULT_TOPIC_REGEX);
        myTopicStartRead = propertiesUtility.getProperty(
            PROPERTY_TOPIC_START_READ, 
                DEFAULT_TOPIC_START_READ);
        myTopicStopRead = propertiesUtility.getProperty(
            PROPERTY_TOPIC_STOP_READ, 
                DEFAULT_TOPIC_STOP_READ);
        myTopicValidation = propertiesUtility.getProperty(
            PROPERTY_TOPIC_VALIDATION, 
                DEFAULT_TOPIC_VALIDATION);
        myXmlAttributeKey = propertiesUtility.getProperty(
            PROPERTY_XML_ATTRIBUTE_KEY, 
                DEFAULT_XML_ATTRIBUTE_KEY);
        myXmlAttributeLocation = propertiesUtility.getProperty(
            PROPERTY_XML_ATTRIBUTE_LOCATION, 
                DEFAULT_XML_ATTRIBUTE_LOCATION);
        myXmlAttributeValidation = propertiesUtility.getProperty(
            PROPERTY_XML_ATTRIBUTE_VALIDATION, 
                DEFAULT_XML_ATTRIBUTE_VALIDATION);
        myXmlElementCommand = propertiesUtility.getProperty(
            PROPERTY_XML_ELEMENT_COMMAND, 
                DEFAULT_XML_ELEMENT_COMMAND);
        myXmlElementResponse = propertiesUtility.getProperty(
            PROPERTY_XML_ELEMENT_RESPONSE, 
                DEFAULT_XML_ELEMENT_RESPONSE);
        myXmlElementValidation = propertiesUtility.getProperty(
            PROPERTY_XML_ELEMENT_VALIDATION, 
                DEFAULT_XML_ELEMENT_VALIDATION);
    }
	/**
	 * Transforms the original message.
	 * 
	 * @param originalMessage the original message: will be transformed.
	 * @param location the location of the controller/Portal, which is used in the topic.
	 * @param topic new message topic: will be set as the message topic.
	 * @param payload new message payload: will be set as the message body. 
	 * 
	 * @return the transformed original message.
	 * 
	 * @throws Exception if any problems are encountered during the
	 * 		transformation.
	 */
	private BridgeMessage transform(BridgeMessage originalMessage, String location, String topic, String payload) 
        throws Exception
	{
		if (location == null)
			{
				throw new RuntimeException("unable to identify location from message; transformation halted"); //$NON-NLS-1$
			}
		if (payload == null)
			{
				throw new RuntimeException("unable to identify payload from message; transformation halted"); //$NON-NLS-1$
			}
		
		// set new message topic with the location in the topic regex position
		originalMessage.setResourceName(topic.replaceFirst(myTopicRegex, Matcher.quoteReplacement(location)));

		// set payload
		originalMessage.setMessageBody(payload.getBytes());
	
		// set custom property specifying what object type the message body is encoded
		// with
        originalMessage.setProperty(MbafObjectEncoder.PROPERTY_MBAF_OBJECT_TYPE, MbafObjectEncoder.MBAF_OBJECT_TYPE_STRING);			

		LogUtility.logInfo(this, "transform() -> transformed message (before encoding) = " + getBridgeMessageInfo(originalMessage));
        
		return originalMessage;
	}
}
