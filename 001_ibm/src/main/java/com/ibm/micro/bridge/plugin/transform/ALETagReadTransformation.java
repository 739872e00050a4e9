package com.ibm.micro.bridge.plugin.transform;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.esc.rfid.RfidMap;
import com.ibm.esc.rfid.RfidRead;
import com.ibm.esc.rfid.RfidReads;
import com.ibm.esc.rfid.service.RfidService;
import com.ibm.kimono.premises.bridge.util.PremisesBridgeUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class is responsible for transforming ALE tag read messages from microbroker format to unified format. 
 *
 * @see RfidMap
 */
public class ALETagReadTransformation extends MbafBaseTransformation
{
	private static final String COPYRIGHT = "(C) COPYRIGHT International Business Machines Corp., 2003, 2004. All Rights Reserved * Licensed Materials - Property of IBM US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * Default index within the source topic for the location.
	 */
	public static final String DEFAULT_LOCATION_INDEX = "2"; //$NON-NLS-1$
	
	/**
	 * Default templates and replacement marker used for building the message body.
	 */
	public static final String DEFAULT_MESSAGE_ENTRY = "<ReadEvent antenna='~' count='~' reader='~' tagdata='' tagid='~' timestamp='~'/>"; //$NON-NLS-1$
	public static final String DEFAULT_MESSAGE_PREFIX = "<?xml version='1.0' encoding='UTF-8'?> <TagList xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='tagList.xsd'>"; //$NON-NLS-1$
	public static final String DEFAULT_MESSAGE_REGEX = "~"; //$NON-NLS-1$
	public static final String DEFAULT_MESSAGE_SUFFIX = "</TagList>"; //$NON-NLS-1$
	
	/**
	 * Configuration property keys.
	 */
	public static final String PROPERTY_LOCATION_INDEX = "location.index"; //$NON-NLS-1$
	public static final String PROPERTY_MESSAGE_ENTRY = "message.entry"; //$NON-NLS-1$
	public static final String PROPERTY_MESSAGE_PREFIX = "message.prefix"; //$NON-NLS-1$
	public static final String PROPERTY_MESSAGE_REGEX = "message.regex"; //$NON-NLS-1$
	public static final String PROPERTY_MESSAGE_SUFFIX = "message.suffix"; //$NON-NLS-1$

	/**
	 * Constant for checking if the Agent is an aggregator agent;
	 */
	public static final String AGGREGATOR_AGENT_EXTENSION_KEY = "tag.aggregation"; //$NON-NLS-1$
	public static final String AGGREGATOR_AGENT_EXTENSION_VALUE = "true"; //$NON-NLS-1$
	
	/**
	 * Location index within the source topic.
	 */
	protected int myLocationIndex = Integer.parseInt(DEFAULT_LOCATION_INDEX);
	
	/**
	 * Defines patterns used by default for creating message bodies.
	 */
	protected String myMessageEntry = DEFAULT_MESSAGE_ENTRY;
	protected String myMessagePrefix = DEFAULT_MESSAGE_PREFIX;
	protected String myMessageRegex = DEFAULT_MESSAGE_REGEX;
	protected String myMessageSuffix = DEFAULT_MESSAGE_SUFFIX;
	
	/**
	 * Initialize this object from the configuration properties. If a property is not set, the default value is taken
	 * from this class' default constant.
	 * 
	 * @throws Exception if unable to initialize this object.
	 */
	protected void doInitialize() throws Exception
	{
		myLocationIndex = getIntegerProperty(PROPERTY_LOCATION_INDEX, Integer.parseInt(DEFAULT_LOCATION_INDEX));
		myMessageEntry = getProperty(PROPERTY_MESSAGE_ENTRY, DEFAULT_MESSAGE_ENTRY);
		myMessagePrefix = getProperty(PROPERTY_MESSAGE_PREFIX, DEFAULT_MESSAGE_PREFIX);
		myMessageRegex = getProperty(PROPERTY_MESSAGE_REGEX, DEFAULT_MESSAGE_REGEX);
		myMessageSuffix = getProperty(PROPERTY_MESSAGE_SUFFIX, DEFAULT_MESSAGE_SUFFIX);
	}
	
	/**
	 * Transform the specified MBAF message to the corresponding unified data schema.
	 *
	 * @param message -- the message to be transformed.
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
			final RfidMap map = (RfidMap)payload;
			final StringBuffer buffer = new StringBuffer(myMessagePrefix);
			final Iterator iterator = map.keySet().iterator();
			if (map.getDataExtension(AGGREGATOR_AGENT_EXTENSION_KEY) == null) {
				while (iterator.hasNext())
				{
					final RfidService service = (RfidService)iterator.next();
					//Get reads for this service
					final RfidReads reads = (RfidReads)map.get(service);
					if (reads == null)
					{
						 LogUtility.logWarning(this, "doTransform() -> RfidMap contained a null RfidReads object"); //$NON-NLS-1$
						 continue;
					}
					final RfidRead[] rfidRead = reads.getRfidReads();
					if (rfidRead == null)
					{
						LogUtility.logWarning(this, "doTransform() -> RfidReads contained a null RfidRead array"); //$NON-NLS-1$
						continue;
					}
					for (int index = 0; index < rfidRead.length; index++)
					{
						//continue building message body with a message entry for each read
						buffer.append(
							myMessageEntry.replaceFirst(
								myMessageRegex, 
								String.valueOf(rfidRead[index].getAntenna())).replaceFirst(
									myMessageRegex, 
									String.valueOf(rfidRead[index].getReadCount())).replaceFirst(
										myMessageRegex, 
										PremisesBridgeUtility.escapeRegexSpecialCharacters(rfidRead[index].getReaderName()))
											.replaceFirst(myMessageRegex, PremisesBridgeUtility.escapeRegexSpecialCharacters(service.toString()))
											.replaceFirst(myMessageRegex, String.valueOf(rfidRead[index].getTimestamp())));
					}
				}
			}
			
			//Close the message body with the suffix
			buffer.append(myMessageSuffix);
			message.setMessageBody(buffer.toString().getBytes("UTF-8"));
			LogUtility.logInfo(this, new StringBuffer("doTransform() -> transformed message (after decoding) = ").append(getBridgeMessageInfo(message)).toString()); //$NON-NLS-1$
		}
		catch (ClassCastException e)
		{
			LogUtility.logError(this, new StringBuffer("transformPayload() -> received payload of type ").append(payload == null ? "null" : payload.getClass().getName()).append("; expected ").append(RfidMap.class.getName()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			throw new BridgeException(new StringBuffer("received payload of type ").append(payload == null ? "null" : payload.getClass().getName()).append("; expected ").append(RfidMap.class.getName()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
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
}
