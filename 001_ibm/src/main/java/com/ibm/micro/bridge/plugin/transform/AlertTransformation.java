package com.ibm.micro.bridge.plugin.transform;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.kimono.premises.bridge.util.PremisesBridgeUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;

import java.io.IOException;
import java.util.regex.Matcher;

/**
 * This class is responsible for transforming RFID alert messages from microbroker
 * format to unified format. The message body is expected to be a (Java) String that
 * contains the alert text.
 */
public class AlertTransformation extends MbafBaseTransformation
{
	private static final String COPYRIGHT = "(C) COPYRIGHT International Business Machines Corp., 2003, 2004. All Rights Reserved * Licensed Materials - Property of IBM US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * Default message template which is used for formatting outgoing messages.
	 */
	public static final String DEFAULT_MESSAGE = "<?xml version='1.0' encoding='UTF-8'?>" + //$NON-NLS-1$
												"<ibmprem:ibm-premises-unified-format" + //$NON-NLS-1$
												" dts='~' xmlns:ibmprem='http://www.ibm.com'" + //$NON-NLS-1$
												" xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'" + //$NON-NLS-1$
												" xsi:schemaLocation='http://www.ibm.com IBMPremisesUnifiedMessageFormat.xsd'>" + //$NON-NLS-1$
												"<event controller='~' type='alert_~'><argument name='message' value='~'/></event>" + //$NON-NLS-1$
												"</ibmprem:ibm-premises-unified-format>"; //$NON-NLS-1$
	
	/**
	 * Default marker in the message template that is replaced by the actual values.
	 */
	public static final String DEFAULT_MESSAGE_REGEX = "~"; //$NON-NLS-1$
	
	/**
	 * Default topic indexes.
	 */
	public static final String DEFAULT_ALERT_TYPE_INDEX = "4"; //$NON-NLS-1$
	public static final String DEFAULT_CONTROLLER_INDEX = "2"; //$NON-NLS-1$
	
	/**
	 * Configuration property keys.
	 */
	public static final String PROPERTY_ALERT_TYPE_INDEX = "alert.type.index"; //$NON-NLS-1$
	public static final String PROPERTY_CONTROLLER_INDEX = "controller.index"; //$NON-NLS-1$
	public static final String PROPERTY_MESSAGE = "message"; //$NON-NLS-1$
	public static final String PROPERTY_MESSAGE_REGEX = "message.regex"; //$NON-NLS-1$

	/** the index into the topic of the segment containing the alert type */
	protected int myAlertTypeIndex = Integer.parseInt(DEFAULT_ALERT_TYPE_INDEX);

	/** the index into the topic of the segment containing the controller ID */
	protected int myControllerIndex = Integer.parseInt(DEFAULT_CONTROLLER_INDEX);

	/** the message template that is used for formatting outgoing messages, as defined by unified schema */
	protected String myMessage = DEFAULT_MESSAGE;
	
	protected String myMessageRegex = DEFAULT_MESSAGE_REGEX;
	
	/**
	 * Initialize this object from the configuration properties. If a property is not set, the default value is taken
	 * from this class' default constant.
	 * 
	 * @throws Exception if unable to initialize this object.
	 */
	protected void doInitialize() throws Exception
	{
		myAlertTypeIndex = getIntegerProperty(PROPERTY_ALERT_TYPE_INDEX, Integer.parseInt(DEFAULT_ALERT_TYPE_INDEX));
		myControllerIndex = getIntegerProperty(PROPERTY_CONTROLLER_INDEX, Integer.parseInt(DEFAULT_CONTROLLER_INDEX));
		myMessage = getProperty(PROPERTY_MESSAGE, DEFAULT_MESSAGE);
		myMessageRegex = getProperty(PROPERTY_MESSAGE_REGEX, DEFAULT_MESSAGE_REGEX);
	}
	
	/**
	 * Transform the specified MBAF message to the corresponding unified data schema.
	 * 
	 * @param message the message to be transformed.
	 * @return the modified message
	 * @throws BridgeException if message transformation fails
	 */
	protected BridgeMessage doTransform(final BridgeMessage message) throws BridgeException
	{
		Object payload = null;
		try
		{
			// get payload
			payload = decode(message.getMessageBody());
			
			// construct the message body string using the MBAF payload and the alert message template
			message.setMessageBody((myMessage.replaceFirst(myMessageRegex, PremisesBridgeUtility.formatDate(System.currentTimeMillis()))
					.replaceFirst(
					myMessageRegex,
					Matcher.quoteReplacement(escapeXml(PremisesBridgeUtility.extractTopicSegment(message.getSourceResourceName(), "edge")))).replaceFirst(myMessageRegex, Matcher.quoteReplacement(escapeXml(PremisesBridgeUtility.extractTopicSegment(message.getSourceResourceName(), "alert")))).replaceFirst(myMessageRegex, PremisesBridgeUtility.escapeRegexSpecialCharacters((String)payload))).getBytes("UTF-8")); //$NON-NLS-1$

			// log the transformed message
			LogUtility.logInfo(this, new StringBuffer("doTransform() -> transformed message (after decoding) = ").append(getBridgeMessageInfo(
					message)).toString()); //$NON-NLS-1$
		}
		catch (ClassCastException e)
		{
			LogUtility.logError(this, new StringBuffer("doTransform() -> received payload of type ").append(payload == null ? "null" : payload.getClass().getName()).append("; expected ").append(String.class.getName()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			throw new BridgeException(new StringBuffer("received payload of type ").append(payload == null ? "null" : payload.getClass().getName()).append("; expected ").append(String.class.getName()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (ClassNotFoundException e)
		{
			LogUtility.logError(this, "doTransform() -> error while decoding message body", e); //$NON-NLS-1$
			throw new BridgeException(e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			LogUtility.logError(this, new StringBuffer("doTransform() -> error while parsing topic: ").append(e.getMessage()).toString(), e); //$NON-NLS-1$
			throw new BridgeException(e.getMessage());
		}
		catch (IOException e)
		{
			LogUtility.logError(this, "doTransform() -> error while decoding message body", e); //$NON-NLS-1$
			throw new BridgeException(e.getMessage());
		}
		return message;
	}

	private static String escapeXml(final String value)
	{
		if (value == null)
		{
			return null;
		}
		final StringBuffer buffer = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			final char c = value.charAt(i);
			switch (c)
			{
				case '&': buffer.append("&amp;"); break; //$NON-NLS-1$
				case '<': buffer.append("&lt;"); break; //$NON-NLS-1$
				case '>': buffer.append("&gt;"); break; //$NON-NLS-1$
				case '"': buffer.append("&quot;"); break; //$NON-NLS-1$
				case '\'': buffer.append("&apos;"); break; //$NON-NLS-1$
				default: buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
