/*
 * Builds a print-status XML response from a decoded print-job event. doTransform decodes the body
 * into a Hashtable and reads the job id, status and data stored under $JOBID, $JOBSTATUS and
 * $DATA. These values fill the template's placeholder marks after the current formatted date, and
 * the result replaces the body as UTF-8 bytes while the topic stays unchanged. doInitialize reads
 * the controller index, template and placeholder regex from properties; decode, cast and pattern
 * failures are logged and rethrown as BridgeException.
 */
package com.ibm.micro.bridge.plugin.transform;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.kimono.premises.bridge.util.PremisesBridgeUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;

import java.io.IOException;
import java.util.Hashtable;

public class PrtJobStatusEventTransformation extends MbafBaseTransformation {
	private static final String COPYRIGHT = "(C) COPYRIGHT Example Vendor Corp., 2003, 2004. All Rights Reserved " //$NON-NLS-1$
			+ "* Licensed Materials - Property of Example Vendor US Government Users Restricted Rights - Use, duplication or disclosure " //$NON-NLS-1$
			+ "restricted by GSA ADP Schedule Contract with Example Vendor Corp."; //$NON-NLS-1$
	
	public static final String DEFAULT_CONTROLLER_INDEX = "2";

	/**
	 * Holds four placeholder marks, filled left to right: timestamp, job id, status value and
	 * message text. In a replacement template, missing marks drop the later values and extra marks
	 * stay in the output.
	 */
	public static final String DEFAULT_MESSAGE = "<?xml version='1.0' encoding='UTF-8'?><ibmprem:ibm-premises-unified-format dts='~' xmlns:ibmprem='http://www.vendor.example' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.vendor.example IBMPremisesUnifiedMessageFormat.xsd'><response type='sc_printstatus'><sc_printresult printjobid='~' value='~' message='~' /></response></ibmprem:ibm-premises-unified-format>";

	public static final String DEFAULT_MESSAGE_REGEX = "~";

	public static final String PROPERTY_CONTROLLER_INDEX = "controller.index";

	public static final String PROPERTY_MESSAGE = "message";

	public static final String PROPERTY_MESSAGE_REGEX = "message.regex";
	
	public static final String PROPERTY_JOB_ID = "$JOBID";
	
	public static final String PROPERTY_JOB_STATUS = "$JOBSTATUS";
	
	public static final String PROPERTY_DATA = "$DATA";

	protected int myControllerIndex = Integer.parseInt(DEFAULT_CONTROLLER_INDEX);

	protected String myMessage = DEFAULT_MESSAGE;

	protected String myMessageRegex = DEFAULT_MESSAGE_REGEX;
	
	protected void doInitialize() throws Exception {
		myControllerIndex = getIntegerProperty(PROPERTY_CONTROLLER_INDEX, Integer
				.parseInt(DEFAULT_CONTROLLER_INDEX));
		myMessage = getProperty(PROPERTY_MESSAGE, DEFAULT_MESSAGE);
		myMessageRegex = getProperty(PROPERTY_MESSAGE_REGEX, DEFAULT_MESSAGE_REGEX);
	}

	protected BridgeMessage doTransform(BridgeMessage theMessage) throws BridgeException {
		Object payload = null;
		try {
			// The decoded object must be a Hashtable whose three values are Strings; otherwise the
			// cast throws and the ClassCastException branch handles it.
			payload = decode(theMessage.getMessageBody());

			// we need to get the job id and job status from the decoded
			// message, and use them in the new message body
			Hashtable properties = (Hashtable) payload;

			// Each replaceFirst fills the leftmost remaining mark, so the order date, job id,
			// status, data must follow the template. The event values are escaped because a
			// replacement string treats '$' and backslash specially. A value containing the mark
			// itself would be matched by the next pass instead of the template's own mark. The
			// bytes use UTF-8, matching the template's XML declaration.
			theMessage.setMessageBody(myMessage.replaceFirst(myMessageRegex,
					PremisesBridgeUtility.formatDate(System.currentTimeMillis())).replaceFirst(myMessageRegex,
					PremisesBridgeUtility.escapeRegexSpecialCharacters((String) properties.get(PROPERTY_JOB_ID))).replaceFirst(myMessageRegex,
					PremisesBridgeUtility.escapeRegexSpecialCharacters((String) properties.get(PROPERTY_JOB_STATUS))).replaceFirst(myMessageRegex,
					PremisesBridgeUtility.escapeRegexSpecialCharacters((String) properties.get(PROPERTY_DATA))).getBytes("UTF-8"));

			// Logged after the body is replaced, so the entry shows the built response.
			LogUtility.logInfo(this,
					new StringBuffer("doTransform() -> transformed message (after decoding) = ").append(
							getBridgeMessageInfo(theMessage)).toString());

			return theMessage;

		} catch (ClassCastException cce) {
			// Reached when the decoded object is not a Hashtable or a value is not a String;
			// payload names the decoded type.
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
