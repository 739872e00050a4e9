/*
 * Rewrites an XML command or response from the premises side into an edge message. doTransform
 * parses the body, reads a key attribute, picks one of five branches, and each branch calls
 * transform with a location, a topic template and a payload. transform puts the location into the
 * topic's first placeholder match, sets and logs the plain payload, then replaces the body with
 * its encoded form. The configurable names, keys and topics live in the my* fields, which
 * doInitialize fills from properties. When the premises.tag.trace system property is "enabled",
 * validation responses are also written with four timestamps to a shared event-trace logger.
 */
package com.ibm.micro.bridge.plugin.transform;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.kimono.premises.bridge.util.EventTraceFormatter;
import com.ibm.kimono.premises.bridge.util.EventTraceHandler;
import com.ibm.kimono.premises.bridge.util.XmlUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.w3c.dom.Document;

public class PremisesToEdgeTransformation extends MbafBaseTransformation {
	private static final String COPYRIGHT = "(C) COPYRIGHT Example Vendor Corp., 2003, 2004. All Rights Reserved " //$NON-NLS-1$
			+ "* Licensed Materials - Property of Example Vendor US Government Users Restricted Rights - Use, duplication or disclosure " //$NON-NLS-1$
			+ "restricted by GSA ADP Schedule Contract with Example Vendor Corp."; //$NON-NLS-1$

	/**
	 * Values of the key attribute that select a branch in doTransform; each one serves as the
	 * fallback for the matching key.* property.
	 */
	public static final String DEFAULT_KEY_START_READ = "start_reading";

	public static final String DEFAULT_KEY_STOP_READ = "stop_reading";
	
	public static final String DEFAULT_KEY_VALIDATION = "external_validation";

	public static final String DEFAULT_KEY_APPL_PONG = "appl_pong";

	public static final String DEFAULT_KEY_RELOAD_CONFIG = "reload_config";

	/**
	 * Fixed bodies for start and stop commands; they leave the bridge in encoded form, not as this
	 * plain text.
	 */
	public static final String DEFAULT_MESSAGE_START_READ = "ON";

	public static final String DEFAULT_MESSAGE_STOP_READ = "OFF";

	/**
	 * This is a regular expression, not a literal; the default escapes '+' so it matches the '+'
	 * placeholder in the topic templates below.
	 */
	public static final String DEFAULT_TOPIC_REGEX = "\\+";

	/**
	 * The start and stop topics share one default, so by default only the ON or OFF payload tells
	 * the two commands apart.
	 */
	public static final String DEFAULT_TOPIC_START_READ = "receiving/portal/+/command/portal";

	public static final String DEFAULT_TOPIC_STOP_READ = "receiving/portal/+/command/portal";

	public static final String DEFAULT_TOPIC_VALIDATION = "receiving/portal/+/command/feedback";

	public static final String DEFAULT_TOPIC_APPL_PONG = "edge/+/applping/toedge";

	public static final String DEFAULT_TOPIC_RELOAD_CONFIG = "restart/+";

	public static final String DEFAULT_XML_ATTRIBUTE_KEY = "type";

	public static final String DEFAULT_XML_ATTRIBUTE_LOCATION = "location";

	public static final String DEFAULT_XML_ATTRIBUTE_VALIDATION = "value";

	public static final String DEFAULT_XML_ELEMENT_COMMAND = "request";

	public static final String DEFAULT_XML_ELEMENT_RESPONSE = "response";

	public static final String DEFAULT_XML_ELEMENT_VALIDATION = "result";

	/**
	 * Property names read by doInitialize; each pairs with the DEFAULT_* constant of the same
	 * constant-name suffix.
	 */
	public static final String PROPERTY_KEY_START_READ = "key.start.read";

	public static final String PROPERTY_KEY_STOP_READ = "key.stop.read";
	
	public static final String PROPERTY_KEY_VALIDATION = "key.validation";

	public static final String PROPERTY_KEY_APPL_PONG = "key.appl_pong";

	public static final String PROPERTY_KEY_RELOAD_CONFIG = "key.reaload.config";

	public static final String PROPERTY_MESSAGE_START_READ = "message.start.read";

	public static final String PROPERTY_MESSAGE_STOP_READ = "message.stop.read";

	public static final String PROPERTY_TOPIC_REGEX = "topic.regex";

	public static final String PROPERTY_TOPIC_START_READ = "topic.start.read";

	public static final String PROPERTY_TOPIC_STOP_READ = "topic.stop.read";

	public static final String PROPERTY_TOPIC_VALIDATION = "topic.validation";

	public static final String PROPERTY_TOPIC_APPL_PONG = "topic.appl_pong";

	public static final String PROPERTY_TOPIC_RELOAD_CONFIG = "topic.reload.config";

	public static final String PROPERTY_XML_ATTRIBUTE_KEY = "xml.attribute.key";

	public static final String PROPERTY_XML_ATTRIBUTE_LOCATION = "xml.attribute.location";

	public static final String PROPERTY_XML_ATTRIBUTE_VALIDATION = "xml.attribute.validation";

	public static final String PROPERTY_XML_ELEMENT_COMMAND = "xml.element.command";

	public static final String PROPERTY_XML_ELEMENT_RESPONSE = "xml.element.response";

	public static final String PROPERTY_XML_ELEMENT_VALIDATION = "xml.element.validation";

	/**
	 * Working settings, starting at the defaults; doTransform and its helpers read these fields,
	 * and doInitialize replaces them.
	 */
	protected String myKeyStartRead = DEFAULT_KEY_START_READ;

	protected String myKeyStopRead = DEFAULT_KEY_STOP_READ;
	
	protected String myKeyValidation = DEFAULT_KEY_VALIDATION;

	protected String myMessageStartRead = DEFAULT_MESSAGE_START_READ;

	protected String myMessageStopRead = DEFAULT_MESSAGE_STOP_READ;

	protected String myTopicRegex = DEFAULT_TOPIC_REGEX;

	protected String myTopicStartRead = DEFAULT_TOPIC_START_READ;

	protected String myTopicStopRead = DEFAULT_TOPIC_STOP_READ;

	protected String myTopicValidation = DEFAULT_TOPIC_VALIDATION;

	protected String myXmlAttributeKey = DEFAULT_XML_ATTRIBUTE_KEY;

	protected String myXmlAttributeLocation = DEFAULT_XML_ATTRIBUTE_LOCATION;

	protected String myXmlAttributeValidation = DEFAULT_XML_ATTRIBUTE_VALIDATION;

	protected String myXmlElementCommand = DEFAULT_XML_ELEMENT_COMMAND;

	protected String myXmlElementResponse = DEFAULT_XML_ELEMENT_RESPONSE;

	protected String myXmlElementValidation = DEFAULT_XML_ELEMENT_VALIDATION;
	
	protected String myKeyReloadConfig = DEFAULT_KEY_RELOAD_CONFIG;
	
	protected String myTopicReloadConfig = DEFAULT_TOPIC_RELOAD_CONFIG;
	
	protected String myKeyAppPong = DEFAULT_KEY_APPL_PONG;
	
	protected String myTopicAppPong = DEFAULT_TOPIC_APPL_PONG;

	/**
	 * Reads each setting from the transformation's properties, with the matching DEFAULT_*
	 * constant as fallback; until it runs, the fields hold those same defaults.
	 */
	protected void doInitialize() throws Exception {
		myKeyStartRead = getProperty(PROPERTY_KEY_START_READ, DEFAULT_KEY_START_READ);
		myKeyStopRead = getProperty(PROPERTY_KEY_STOP_READ, DEFAULT_KEY_STOP_READ);
		myKeyValidation = getProperty(PROPERTY_KEY_VALIDATION, DEFAULT_KEY_VALIDATION);
		myMessageStartRead = getProperty(PROPERTY_MESSAGE_START_READ, DEFAULT_MESSAGE_START_READ);
		myMessageStopRead = getProperty(PROPERTY_MESSAGE_STOP_READ, DEFAULT_MESSAGE_STOP_READ);
		myTopicRegex = getProperty(PROPERTY_TOPIC_REGEX, DEFAULT_TOPIC_REGEX);
		myTopicStartRead = getProperty(PROPERTY_TOPIC_START_READ, DEFAULT_TOPIC_START_READ);
		myTopicStopRead = getProperty(PROPERTY_TOPIC_STOP_READ, DEFAULT_TOPIC_STOP_READ);
		myTopicValidation = getProperty(PROPERTY_TOPIC_VALIDATION, DEFAULT_TOPIC_VALIDATION);
		myXmlAttributeKey = getProperty(PROPERTY_XML_ATTRIBUTE_KEY, DEFAULT_XML_ATTRIBUTE_KEY);
		myXmlAttributeLocation = getProperty(PROPERTY_XML_ATTRIBUTE_LOCATION, DEFAULT_XML_ATTRIBUTE_LOCATION);
		myXmlAttributeValidation = getProperty(PROPERTY_XML_ATTRIBUTE_VALIDATION, DEFAULT_XML_ATTRIBUTE_VALIDATION);
		myXmlElementCommand = getProperty(PROPERTY_XML_ELEMENT_COMMAND, DEFAULT_XML_ELEMENT_COMMAND);
		myXmlElementResponse = getProperty(PROPERTY_XML_ELEMENT_RESPONSE, DEFAULT_XML_ELEMENT_RESPONSE);
		myXmlElementValidation = getProperty(PROPERTY_XML_ELEMENT_VALIDATION, DEFAULT_XML_ELEMENT_VALIDATION);
		myKeyReloadConfig = getProperty(PROPERTY_KEY_RELOAD_CONFIG, DEFAULT_KEY_RELOAD_CONFIG);
		myTopicReloadConfig = getProperty(PROPERTY_TOPIC_RELOAD_CONFIG, DEFAULT_TOPIC_RELOAD_CONFIG);
		myKeyAppPong = getProperty(PROPERTY_KEY_APPL_PONG, DEFAULT_KEY_APPL_PONG);
		myTopicAppPong = getProperty(PROPERTY_TOPIC_APPL_PONG, DEFAULT_TOPIC_APPL_PONG);
	}

	/**
	 * Shared by all instances and built on first use, so it stays null until a validation response
	 * is traced.
	 */
	private static Logger myEventTraceLogger;
	
	/**
	 * Synchronized so that concurrent first calls create one logger with one handler; later calls
	 * return at once.
	 */
	private static synchronized void initializeLogger() {
		
		// initialize lazily
		if (myEventTraceLogger != null)
			return;
		
		myEventTraceLogger = Logger.getAnonymousLogger();
		// With parent handlers off, trace records go only to the event-trace handler and not to
		// any parent logger's handlers.
		myEventTraceLogger.setUseParentHandlers(false);
		
		Handler handler = EventTraceHandler.getHandler();
		handler.setFormatter(new EventTraceFormatter());
		myEventTraceLogger.addHandler(handler);
	}
	
	protected BridgeMessage doTransform(BridgeMessage theMessage) throws BridgeException {
		try {
			// The body bytes are decoded with the platform default charset before XML parsing.
			String body = new String(theMessage.getMessageBody());
			Document document = XmlUtility.getDocument(body);
			// Entry time, taken only when tracing is enabled, becomes T11 in the trace record;
			// otherwise it stays empty.
			String timestamp_11 = ""; //$NON-NLS-1$	
			if (System.getProperty("premises.tag.trace") != null) {
				if (System.getProperty("premises.tag.trace").equalsIgnoreCase("enabled")) {
					timestamp_11 = Long.toString(System.currentTimeMillis()); 
				}
			}
			// Keys are checked in the order validation, start, stop, pong, reload, so a key equal
			// to two settings takes the earlier branch; a null key matches none and reaches the
			// error branch.
			String key = XmlUtility.findAttributeValue(myXmlAttributeKey, document);
			if (myKeyValidation.equals(key)) {
				// Validation payload is the result element's value attribute with "ED" appended,
				// e.g. "X" becomes "XED"; a null value makes transform throw.
				theMessage = transform(theMessage, getLocation(document), myTopicValidation, getPayload(document));
			} else if (myKeyStartRead.equals(key)) {
				theMessage = transform(theMessage, getLocation(document), myTopicStartRead, myMessageStartRead);
			} else if (myKeyStopRead.equals(key)) {
				theMessage = transform(theMessage, getLocation(document), myTopicStopRead, myMessageStopRead);
			} else if (myKeyAppPong.equals(key)) {
				// Pong uses the literal names "argument", "value" and "controller" rather than
				// configured ones: the argument's value becomes the payload and the controller
				// text fills the topic placeholder.
				String control_command_status = 
					XmlUtility.findAttributeValue("value", "argument", document);
				theMessage = transform(theMessage, getController(document), myTopicAppPong, control_command_status);
			} else if (myKeyReloadConfig.equals(key)) {
				String AttrName = XmlUtility.findAttributeValue("name", "argument", document);
				String AttrValue = XmlUtility.findAttributeValue("value", "argument", document);
				// Only an argument named controllerid, in any letter case, is accepted; a null
				// name throws here and is handled by the outer catch.
				if (!AttrName.equalsIgnoreCase("controllerid")) {
					LogUtility.logError(this,
						new StringBuffer("doTransform() -> unrecognized attribute value: '").append(AttrName).append(
								"'; transformation halted").toString());
					throw new BridgeException(new StringBuffer("unrecognized attribute value: '").append(AttrName).append(
					"'; transformation halted").toString());
				}
				// The controller id fills the placeholder in restart/+ and the payload is empty,
				// so the body becomes the encoding of an empty string.
				theMessage = transform(theMessage, AttrValue, myTopicReloadConfig, "");
			} else {
				// Because this throw is inside the try, the outer catch logs the failure a second
				// time and rethrows a new BridgeException with the same message.
				LogUtility.logError(this, new StringBuffer("doTransform() -> unrecognized key value: '").append(key).append(
						"'; transformation halted").toString());
				throw new BridgeException(new StringBuffer("unrecognized key value: '").append(key).append(
						"'; transformation halted").toString());
			}
			if (System.getProperty("premises.tag.trace") != null) {
				if (System.getProperty("premises.tag.trace").equalsIgnoreCase("enabled")) {
					/* 
					 * a validation response is written to the event trace log with:-
					 * a) Event ID
					 * b) Result value
					 * c) Tag 9 - Control_in_timestamp
					 * d) Tag 10 - Edge_out_timestamp
					 * e) Tag 11 - BT_in_timestamp
					 * f) Tag 12 - BT_out_timestamp (all in Millisecond)
					 */
				String type = XmlUtility.findAttributeValue("type", "response", document);
				// The check uses DEFAULT_KEY_VALIDATION directly, so the key.validation property
				// does not affect which responses are traced; the attributes are read from the
				// parsed input document.
				if ((type != null) && (type.equalsIgnoreCase(DEFAULT_KEY_VALIDATION))) {
					initializeLogger();
					String event_id = XmlUtility.findAttributeValue("eventId", "response", document);
					String timestamp_9 = XmlUtility.findAttributeValue("control_in_timestamp", "response", document);
					String timestamp_10 = XmlUtility.findAttributeValue("edge_out_timestamp", "response", document);
					// Record text is the event id, a tab, "ResponseMessage - " and the result
					// value; T9 and T10 come from the response attributes, T11 from entry and T12
					// from the current time.
					myEventTraceLogger.log(Level.INFO, 
										   new StringBuffer(String.valueOf(event_id)).append("\t").append("ResponseMessage - "). 
										   append(XmlUtility.findAttributeValue("value", "result", document)).toString(),
										   new Object[]{"T9", timestamp_9, "T10", timestamp_10,
										   				"T11", timestamp_11, "T12", Long.toString(System.currentTimeMillis())});
				}
				}
			}
			return theMessage;
		} catch (Exception e) {
			// Every failure, including the BridgeExceptions above and the RuntimeExceptions from
			// transform, is logged with the original body and rethrown as a BridgeException
			// carrying only the message text, not the cause.
			LogUtility.logError(this,
					new StringBuffer("doTransform() -> error while transforming message: error = ").append(
							e.getMessage()).append(", message = ").append(new String(theMessage.getMessageBody()))
							.toString(), e);
			throw new BridgeException(e.getMessage());
		}
	}

	private String getController(Document document) {
		// Text of the controller element, used as the topic location for pong messages.
		return XmlUtility.findValue("controller", document);
	}
	
	private String getLocation(Document document) {
		// Looked up by the name held in myXmlAttributeLocation; a null result stops transform
		// before the message changes.
		return XmlUtility.findValue(myXmlAttributeLocation, document);
	}

	private String getPayload(Document document) {
		String value = XmlUtility.findAttributeValue(myXmlAttributeValidation, myXmlElementValidation, document);
		// A null lookup stays null so that transform rejects it.
		return value == null ? null : new StringBuffer(String.valueOf(value)).append("ED").toString();
	}
	

	/**
	 * The null checks run before any setter, so a rejected call leaves the message's topic and
	 * body unchanged.
	 */
	private BridgeMessage transform(BridgeMessage theMessage, String location, String topic, String payload)
			throws Exception {

		if (location == null)
			throw new RuntimeException("unable to identify location from message; transformation halted");

		if (payload == null)
			throw new RuntimeException("unable to identify payload from message; transformation halted");

		// Only the first regex match is replaced, and quoteReplacement keeps any '$' or backslash
		// in the location literal; e.g. receiving/portal/+/command/feedback with location dock7
		// becomes receiving/portal/dock7/command/feedback.
		theMessage.setResourceName(topic.replaceFirst(myTopicRegex, Matcher.quoteReplacement(location)));

		// The plain payload is set first so the log line below shows it before encoding; the next
		// step overwrites it.
		theMessage.setMessageBody(payload.getBytes());

		LogUtility.logInfo(this, new StringBuffer("transform() -> transformed message (before encoding) = ").append(
				getBridgeMessageInfo(theMessage)).toString());

		theMessage.setMessageBody(encode(payload));

		return theMessage;
	}
}
