package com.ibm.micro.bridge.plugin.transform;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.kimono.premises.bridge.util.PremisesBridgeUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;

import java.io.IOException;

/**
 * <p>
 * The <code>StartStopReadTransformation</code> class is an MBAF
 * transformation plugin that converts an incoming payload that indicates the
 * start or stop of some activity, into an XML statement that includes the
 * timestamp of the start/stop event. A segment of the incoming topic is used
 * to identify the location of the start/stop event.
 * </p>
 * <p>
 * The configuration properties are read by the {@link #doInitialize} method;
 * each bridge message is converted by the {@link #doTransform} method.
 * </p>
 */
public class StartStopReadTransformation extends MbafBaseTransformation {

	/*
	 * copyright notice
	 */
    private static final String COPYRIGHT =
        "(C) COPYRIGHT International Business Machines Corp., 2003, 2004. All Rights Reserved * Licensed Materials - Property of IBM US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/*
	 * property:	location index
	 * default:		<code>2</code>
	 */
	public static final String PROPERTY_LOCATION_INDEX = "location.index";
	public static final String DEFAULT_LOCATION_INDEX = "2";
	/**
	 * Field defaults apply until doInitialize runs and match the defaults passed there.
	 */
	protected int myLocationIndex = Integer.parseInt(DEFAULT_LOCATION_INDEX);
	
	/*
	 * property:	default message to send
	 * default:
	 *    <?xml version='1.0' encoding='UTF-8'?> 
	 *    <ibmprem:ibm-premises-unified-format 
	 *      dts='~'
	 *      xmlns:ibmprem='http://www.ibm.com' 
	 *      xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' 
	 *      xsi:schemaLocation='http://www.ibm.com IBMPremisesUnifiedMessageFormat.xsd'> 
	 *       <event location='~' type='~_reading'/> 
	 *    </ibmprem:ibm-premises-unified-format>
	 */
	public static final String PROPERTY_MESSAGE = "message";
	public static final String DEFAULT_MESSAGE = "<?xml version='1.0' encoding='UTF-8'?><ibmprem:ibm-premises-unified-format dts='~' xmlns:ibmprem='http://www.ibm.com' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.ibm.com IBMPremisesUnifiedMessageFormat.xsd'><event location='~' type='~_reading'/></ibmprem:ibm-premises-unified-format>";
	protected String myMessage = DEFAULT_MESSAGE;
	
	/*
	 * property:	message identifier regular expression
	 * default:		<code>~</code>
	 */
	public static final String PROPERTY_MESSAGE_REGEX = "message.regex";
	public static final String DEFAULT_MESSAGE_REGEX = "~";
	protected String myMessageRegex = DEFAULT_MESSAGE_REGEX;
	
	/*
	 * property:	message start event
	 * default:		<code>start</code>
	 */
	public static final String PROPERTY_MESSAGE_START_OUT = "message.start.out";
	public static final String DEFAULT_MESSAGE_START_OUT = "start";
	protected String myMessageStartOut = DEFAULT_MESSAGE_START_OUT;
	
	/*
	 * property:	message stop event
	 * default:		<code>stop</code>
	 */
	public static final String PROPERTY_MESSAGE_STOP_OUT = "message.stop.out";
	public static final String DEFAULT_MESSAGE_STOP_OUT = "stop";
	protected String myMessageStopOut = DEFAULT_MESSAGE_STOP_OUT;
	
	/*
	 * property:	payload start event
	 * default:		<code>ON</code>
	 */
	public static final String PROPERTY_MESSAGE_START_IN = "message.start.in";
	public static final String DEFAULT_MESSAGE_START_IN = "ON";
	protected String myMessageStartIn = DEFAULT_MESSAGE_START_IN;
	
	/*
	 * property:	payload stop event
	 * default:		<code>OFF</code>
	 */
	public static final String PROPERTY_MESSAGE_STOP_IN = "message.stop.in";
	public static final String DEFAULT_MESSAGE_STOP_IN = "OFF";
	protected String myMessageStopIn = DEFAULT_MESSAGE_STOP_IN;

	/**
	 * Initializes the <code>StartStopReadTransformation</code> object.
	 * Reads and caches plugin configuration properties.
	 * 
	 * @throws Exception if an error occurs in initialization
	 */
	protected void doInitialize() throws Exception {
		/* set-up the transformation */		
		myLocationIndex = getIntegerProperty( PROPERTY_LOCATION_INDEX , 
										      Integer.parseInt(DEFAULT_LOCATION_INDEX));
		// Properties are read once per instance. Later changes take effect only on a new
		// initialisation. Absent properties keep the defaults.
		myMessage = getProperty( PROPERTY_MESSAGE , DEFAULT_MESSAGE );
		myMessageRegex = getProperty( PROPERTY_MESSAGE_REGEX , DEFAULT_MESSAGE_REGEX );
		myMessageStartIn = getProperty( PROPERTY_MESSAGE_START_IN , DEFAULT_MESSAGE_START_IN );
		myMessageStartOut = getProperty( PROPERTY_MESSAGE_START_OUT , DEFAULT_MESSAGE_START_OUT );
		myMessageStopIn = getProperty( PROPERTY_MESSAGE_STOP_IN , DEFAULT_MESSAGE_STOP_IN );
		myMessageStopOut = getProperty( PROPERTY_MESSAGE_STOP_OUT , DEFAULT_MESSAGE_STOP_OUT );
	}
	
	/**
	 * Transforms the bridge message as required. The message template is
	 * filled with the formatted current system time, the location segment
	 * of the source resource name (topic) and the start/stop status.
	 * 
	 * @param message bridge message to transform
	 * @return the transformed message
	 * @throws BridgeException if an error occurs during transformation
	 */
	protected BridgeMessage doTransform( BridgeMessage message ) throws BridgeException {
		// Declared outside the try so the ClassCastException handler can name the decoded type.
		Object payload = null;		// converted message payload
		
		try {
			/* first, convert the payload to a string */
			payload = decode( message.getMessageBody() );
			
			/* check known payloads and set status accordingly */
			String status = null;
			String in = (String) payload;
			// Matching is exact and case-sensitive. Calling equals on the configured value lets a
			// null payload fall through to the exception below. If both configured inputs are
			// equal, start wins.
			if( myMessageStartIn.equals( in )) {
				status = myMessageStartOut;
			} else if( myMessageStopIn.equals( in )) {
				status = myMessageStopOut;
			} else {
				// Any other payload, including null or "on", stops this message with no output.
				throw new BridgeException( "unrecognized payload: '" + in + "'; " + 
										   "expected either '" + myMessageStartIn + "' or '" + 
										   myMessageStopIn + "'; " + "transformation halted");
			}
			
			/* modify default message by setting timestamp, location and status*/
			String payloadOut = 
				myMessage.replaceFirst( myMessageRegex , PremisesBridgeUtility.formatDate( System.currentTimeMillis()))
						 .replaceFirst( myMessageRegex , PremisesBridgeUtility.escapeRegexSpecialCharacters( PremisesBridgeUtility.extractTopicSegment( message.getSourceResourceName() , myLocationIndex )))
						 .replaceFirst( myMessageRegex , status );
			// The three replaceFirst calls fill the first three template matches of the regex,
			// left to right, with the timestamp, the topic segment and the status. A template with
			// its markers in another order swaps the values. One with fewer than three markers
			// leaves values out. With the default template, payload ON yields
			// type='start_reading'.
			message.setMessageBody( payloadOut.getBytes( "UTF-8" ));
			LogUtility.logInfo( this , "doTransform() -> transformed message (after decoding) = " + 
								       getBridgeMessageInfo( message ));
			
			// The incoming message object is changed in place and returned, not copied.
			return message;
		} catch( ClassCastException se) {
			LogUtility.logError( this , "doTransform() -> received payload of type " + 
					  (( payload == null ) ? "null" : payload.getClass().getName()) + "; " + 
					  "expected java.lang.String" );
			throw new BridgeException( "received payload of type " + 
					  (( payload == null ) ? "null" : payload.getClass().getName()) + "; " + 
					  "expected java.lang.String" );
		} catch( ClassNotFoundException ce ) {
			LogUtility.logError( this , "doTransform() -> error while decoding message body" , ce );
			throw new BridgeException( ce.getMessage());
		} catch( IllegalArgumentException pe ) {
			// message.regex is a java.util.regex pattern, so '.', '$' and similar characters need
			// escaping. The replacement text also treats '$' and '\' as special. A bad pattern
			// raises PatternSyntaxException, an IllegalArgumentException, so it is reported here
			// as a topic parsing error.
			LogUtility.logError( this , "doTransform() -> error while parsing topic: " + pe.getMessage() , pe );
			throw new BridgeException( pe.getMessage());
		} catch( IOException ie ) {
			LogUtility.logError( this , "doTransform() -> error while decoding message body" , ie );
			throw new BridgeException( ie.getMessage());
		} 
	}
}
