/*
 * Turns an incoming bridge message whose body decodes to a String into a fixed XML heartbeat
 * event, or drops it while the status monitor reports the server as stopped or unknown. Properties
 * read in doInitialize supply the template and placeholder pattern. doTransform fills the
 * placeholders with the date, the topic segment found from "edge" and the payload, then stores the
 * result as UTF-8 in the same message. It follows the ping transformation's flow but does not log
 * the incoming body.
 */
package com.ibm.micro.bridge.plugin.transform;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.kimono.premises.bridge.util.PremisesBridgeUtility;
import com.ibm.kimono.premises.bridge.util.WebSphereStatusMonitor;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;

import java.io.IOException;

public class HeartbeatTransformation extends MbafBaseTransformation {

    private static final String COPYRIGHT = "(C) COPYRIGHT Example Corp., 2003, 2004. All Rights Reserved * Licensed Materials - Property of Example Corp. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    public static final String DEFAULT_CONTROLLER_INDEX = "2";
    /**
     * Three "~" placeholders, filled by position: dts, the controller attribute, then the value of
     * the argument named "message".
     */
    public static final String DEFAULT_MESSAGE = "<?xml version='1.0' encoding='UTF-8'?><ibmprem:ibm-premises-unified-format dts='~' xmlns:ibmprem='http://www.ibm.com' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.ibm.com IBMPremisesUnifiedMessageFormat.xsd'><event controller='~' type='heartbeat'><argument name='message' value='~'/></event></ibmprem:ibm-premises-unified-format>";
    /**
     * Read as a regular expression by replaceFirst.
     */
    public static final String DEFAULT_MESSAGE_REGEX = "~";
    
    public static final String PROPERTY_CONTROLLER_INDEX = "controller.index";
    public static final String PROPERTY_MESSAGE = "message";
    public static final String PROPERTY_MESSAGE_REGEX = "message.regex";

    /**
     * Starts at 2 and is replaced by the configured controller index in doInitialize.
     */
    protected int myControllerIndex = Integer.parseInt(DEFAULT_CONTROLLER_INDEX);
    protected String myMessage = DEFAULT_MESSAGE;
    protected String myMessageRegex = DEFAULT_MESSAGE_REGEX;

    protected void doInitialize() throws Exception { 
        // Absent properties keep their defaults; a replacement template needs three pattern
        // matches in the same order.
        myControllerIndex = getIntegerProperty(PROPERTY_CONTROLLER_INDEX, Integer.parseInt(DEFAULT_CONTROLLER_INDEX));
        myMessage = getProperty(PROPERTY_MESSAGE, DEFAULT_MESSAGE);
        myMessageRegex = getProperty(PROPERTY_MESSAGE_REGEX, DEFAULT_MESSAGE_REGEX);
    }
    
    protected BridgeMessage doTransform(BridgeMessage bridgeMessage) throws BridgeException {
    	Object payload = null;
    	
    	//States 0 and 2 mean the application server is not running; the heartbeat is dropped then
    	if (WebSphereStatusMonitor.currentState != WebSphereStatusMonitor.STATE_STOPPED && WebSphereStatusMonitor.currentState != WebSphereStatusMonitor.STATE_UNKNOWN) {
        	try {
                // Stored first so that a failed cast can still report the decoded object's class.
                payload = decode(bridgeMessage.getMessageBody());
    			// Successive replaceFirst calls each consume the leftmost remaining match, so the
    			// date fills dts, the topic segment fills controller and the payload fills value.
    			// The escaping keeps backslash and dollar in those values from being read as group
    			// references.
    			bridgeMessage.setMessageBody(
    				myMessage
    					.replaceFirst(myMessageRegex, PremisesBridgeUtility.formatDate(System.currentTimeMillis()))
    					.replaceFirst(myMessageRegex, PremisesBridgeUtility.escapeRegexSpecialCharacters(PremisesBridgeUtility.extractTopicSegment(bridgeMessage.getSourceResourceName(), "edge")))
    					.replaceFirst(myMessageRegex, PremisesBridgeUtility.escapeRegexSpecialCharacters((String)payload))
    				.getBytes("UTF-8")
    			);
				LogUtility.logInfo(this, "doTransform() -> transformed message (after decoding) = "+getBridgeMessageInfo(bridgeMessage));
		        // The caller receives the original object with its body replaced.
		        return bridgeMessage;
    		}
        	catch (ClassCastException e) {
        		// Raised when the decoded object is not a String.
        		LogUtility.logError(this, "doTransform() -> received payload of type "+(payload==null ? "null" : payload.getClass().getName())+"; expected java.lang.String");
        		throw new BridgeException("received payload of type "+(payload==null ? "null" : payload.getClass().getName())+"; expected java.lang.String");
        	} catch (ClassNotFoundException e) {
        		LogUtility.logError(this, "doTransform() -> error while decoding message body", e);
        		throw new BridgeException(e.getMessage());
    		} catch (IllegalArgumentException e) {
    			LogUtility.logError(this, "doTransform() -> error while parsing topic: "+e.getMessage(), e);
    			throw new BridgeException(e.getMessage());
    		} catch (IOException e) {
    			LogUtility.logError(this, "doTransform() -> error while decoding message body", e);
    			throw new BridgeException(e.getMessage());
    		}
    	} else {
            LogUtility.logInfo(this, "doTransform() -> WebSphere Application Server is not running ! Drop this Heartbeats Message");
    		// Null tells the caller to discard the heartbeat.
    		return null;    		
    	}
    }
}
