/*
 * Routes a print job to a printer-specific topic. doTransform decodes the message body into a
 * Hashtable, takes the printer name stored under $PRINTER_NAME, and puts it into the first regex
 * match in the configured topic, leaving the body as received. doInitialize sets the topic
 * template and regex from properties. Failures that the catch clauses list are logged and rethrown
 * as BridgeException.
 */
package com.ibm.micro.bridge.plugin.transform;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;

import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;

public class PrintEventTransformation extends MbafBaseTransformation {
	private static final String COPYRIGHT = "(C) COPYRIGHT Example Vendor Corp., 2003, 2004. All Rights Reserved " //$NON-NLS-1$
			+ "* Licensed Materials - Property of Example Vendor US Government Users Restricted Rights - Use, duplication or disclosure " //$NON-NLS-1$
			+ "restricted by GSA ADP Schedule Contract with Example Vendor Corp."; //$NON-NLS-1$
			
	public static final String DEFAULT_TOPIC = "printing/printer/~/command/printjob";
	
	/**
	 * This is a regex, not a literal, marking the printer slot in the topic; properties may
	 * replace both the regex and the topic.
	 */
	public static final String DEFAULT_MESSAGE_REGEX = "~";
	
	public static final String PROPERTY_PRINTER_NAME = "$PRINTER_NAME";
	
	public static final String PROPERTY_MESSAGE_REGEX = "message.regex";
	
	public static final String PROPERTY_TOPIC = "topic";
	
	protected String myTopic = DEFAULT_TOPIC;
	
	protected String myMessageRegex = DEFAULT_MESSAGE_REGEX;
	
	protected void doInitialize() throws Exception {
		myMessageRegex = getProperty(PROPERTY_MESSAGE_REGEX, DEFAULT_MESSAGE_REGEX);
		myTopic = getProperty(PROPERTY_TOPIC, DEFAULT_TOPIC);
	}

	protected BridgeMessage doTransform(BridgeMessage theMessage) throws BridgeException {
		Object payload = null;
		try {
			payload = decode(theMessage.getMessageBody());

			// we need to get the printer name from the decoded message,
			// and add to the new destination topic
			Hashtable properties = (Hashtable) payload;
			
			// Example: printing/printer/~/command/printjob with printer name lab2 becomes
			// printing/printer/lab2/command/printjob. A null name makes quoteReplacement throw a
			// NullPointerException, which none of the catch clauses below handles.
			theMessage.setResourceName(myTopic.replaceFirst(myMessageRegex, Matcher.quoteReplacement((String) properties.get(PROPERTY_PRINTER_NAME))));
			
			LogUtility.logInfo(this,
					new StringBuffer("doTransform() -> transformed message (after decoding) = ").append(
							getBridgeMessageInfo(theMessage, false)).toString());

			return theMessage;

		} catch (ClassCastException cce) {
			// Reached when the decoded object is not a Hashtable or the printer name is not a
			// String; payload is already set, so the message names the decoded type.
			cce.printStackTrace();
			LogUtility.logError(
					this,
					new StringBuffer("doTransform() -> received payload of type ").append(
							payload == null ? "null" : payload.getClass().getName()).append(
							"; expected java.lang.String").toString());
			throw new BridgeException(new StringBuffer("received payload of type ").append(
					payload == null ? "null" : payload.getClass().getName()).append("; expected java.lang.String")
					.toString());
		} catch (ClassNotFoundException cnfe) {
			LogUtility.logError(this, "doTransform() -> error while decoding message body", cnfe);
			throw new BridgeException(cnfe.getMessage());
		} catch (IllegalArgumentException iae) {
			// This also catches PatternSyntaxException, which replaceFirst throws when
			// message.regex is not a valid pattern.
			LogUtility.logError(this, new StringBuffer("doTransform() -> error while parsing topic: ").append(
					iae.getMessage()).toString(), iae);
			throw new BridgeException(iae.getMessage());
		} catch (IOException ioe) {
			LogUtility.logError(this, "doTransform() -> error while decoding message body", ioe);
			throw new BridgeException(ioe.getMessage());
		}

	}
}
