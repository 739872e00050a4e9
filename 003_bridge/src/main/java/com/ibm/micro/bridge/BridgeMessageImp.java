package com.ibm.micro.bridge;

import java.util.Properties;

/**
 * Message A message contains the following 1) Resource name 2) Source resource name 3) Source and
 * target quality of service (qos) 4) All user mode properties.
 */
public class BridgeMessageImp implements BridgeMessage {

	/** The resource name. */
	private String resourceName;
	
	/** The message body. */
	private byte[] messageBody;
	
	/** The message properties. */
	private Properties messageProperties;

	/** The Constant PROPERTY_SOURCERESOURCENAME. */
	public static final String PROPERTY_SOURCERESOURCENAME = "topicProperty";
	
	/** The Constant PROPERTY_MESSAGEID. */
	public static final String PROPERTY_MESSAGEID = "msgID";
	
	/** The Constant PROPERTY_QOS. */
	public static final String PROPERTY_QOS = "qos";
	
	/** The Constant PROPERTY_DUP. */
	public static final String PROPERTY_DUP = "msgDuplicate";
	
	/** The Constant PROPERTY_RETAIN. */
	public static final String PROPERTY_RETAIN = "retain";

	/**
	 * Instantiates a new, empty bridge message.
	 */
	public BridgeMessageImp() {
		// Starts with empty properties, so the setters can fill the message in.
		super();
		setMessageProperties(new Properties());
	}
	
	/**
	 * Instantiates a new bridge message.
	 * 
	 * @param resourceName the resource name
	 * @param messageBody the message body
	 * @param messageProperties the message properties
	 */
	public BridgeMessageImp(String resourceName, byte[] messageBody, Properties messageProperties) {
		super();
		setResourceName(resourceName);
		setMessageBody(messageBody);
		setMessageProperties(messageProperties);
	}

	
	/**
	 * Sets the property. Null values are ignored.
	 * 
	 * @param theKey the key
	 * @param theValue the value
	 */
	public void setProperty(String theKey, String theValue) {
		// A null value is dropped, so an existing property cannot be cleared by setting it to
		// null.
		if (theValue != null) {
			messageProperties.put(theKey, theValue);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.micro.bridge.BridgeMessage#getProperty(java.
	 * lang.String)
	 */
	public String getProperty(String theKey) throws BridgeException {
		// Missing key throws error 2091 naming "BridgeMessage" as the requester.
		return BridgeProperties.getProperty("BridgeMessage", messageProperties, theKey);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ibm.micro.bridge.BridgeMessage#getProperty(
	 * java.lang.String, java.lang.String)
	 */
	public String getProperty(String theKey, String theDefault)
			throws BridgeException {
		return BridgeProperties.getProperty(messageProperties, theKey, theDefault);
	}

	/**
	 * Sets the int property.
	 * 
	 * @param theKey the key
	 * @param theValue the value
	 */
	public void setIntProperty(String theKey, int theValue) {
		setProperty(theKey, String.valueOf(theValue));
	}

	/**
	 * Gets the int property.
	 * 
	 * @param theKey the key
	 * @param theDefaultValue the default value
	 * 
	 * @return the int property
	 * @throws BridgeException 
	 */
	public int getIntProperty(String theKey, int theDefaultValue)
		throws BridgeException {
		// The value is trimmed before parsing; a non-numeric value throws NumberFormatException
		// rather than BridgeException.
		String intProp = getProperty(theKey, String.valueOf(theDefaultValue));
		if (intProp == null) {
			return theDefaultValue;
		} else {
			return Integer.parseInt(intProp);
		}

	}

	/**
	 * Sets the boolean property.
	 * 
	 * @param theKey the key
	 * @param theValue the value
	 */
	public void setBooleanProperty(String theKey, boolean theValue) {
		setProperty(theKey, String.valueOf(theValue));
	}

	/**
	 * Gets the boolean property.
	 * 
	 * @param theKey the key
	 * @param theDefaultValue the default value
	 * 
	 * @return the boolean property
	 * @throws BridgeException 
	 */
	public boolean getBooleanProperty(String theKey, boolean theDefaultValue)
			throws BridgeException {
		String boolProp = getProperty(theKey, String
				.valueOf(theDefaultValue));
		if (boolProp == null) {
			return theDefaultValue;
		} else {
			// Any text other than "true", in any case, reads as false.
			return Boolean.valueOf(boolProp).booleanValue();
		}
	}

	/**
	 * Gets the message body.
	 * 
	 * @return the message body
	 */
	public byte[] getMessageBody() {
		return messageBody;
	}

	/**
	 * Gets the resource name.
	 * 
	 * @return the resource name
	 */
	public String getResourceName() {
		return this.resourceName;
	}

	/**
	 * Gets the message properties.
	 * 
	 * @return the message properties
	 */
	public Properties getMessageProperties() {
		return messageProperties;
	}

	/**
	 * Set the messageID for the message.
	 * 
	 * @param theMessageID
	 *            The messageID for the message.
	 */
	public void setMessageID(int theMessageID) {
		setIntProperty(PROPERTY_MESSAGEID, theMessageID);
	}

	/**
	 * Gets the message id.
	 * 
	 * @return the message id
	 * @throws BridgeException 
	 */
	public int getMessageID() throws BridgeException {
		// -1 marks an unset id, so a stored id of -1 is rejected with 2091 as well.
		int msgId = getIntProperty(PROPERTY_MESSAGEID, -1);
		if (msgId == -1) {
			throw new BridgeException(
				2091L, 
				new Object[] { PROPERTY_MESSAGEID, "BridgeMessageImp" });
		}

		return msgId;
	}

	
	/**
	 * Sets the message quality of service.
	 * 
	 * @param theMessageQoS
	 *            The QoS for the message.
	 */
	public void setMessageQoS(int theMessageQoS) {
		setIntProperty(PROPERTY_QOS, theMessageQoS);
	}

	/**
	 * Gets the message quality of service.
	 * 
	 * @return the message qo s
	 * @throws BridgeException 
	 */
	public int getMessageQoS() throws BridgeException {
		// Same -1 sentinel as the message id: a stored QoS of -1 reads as missing.
		int msgQoS = getIntProperty(PROPERTY_QOS, -1);
		if (msgQoS == -1) {
			throw new BridgeException(
				2091L, 
				new Object[] { PROPERTY_QOS, "BridgeMessageImp" });
		}
		return msgQoS;
	}

	/**
	 * Sets the message duplicate.
	 * 
	 * @param theDuplicate the duplicate
	 */
	public void setMessageDuplicate(boolean theDuplicate) {
		setBooleanProperty(PROPERTY_DUP, theDuplicate);
	}

	/**
	 * Checks if is duplicate.
	 * 
	 * @return true, if is duplicate
	 * @throws BridgeException 
	 */
	public boolean isDuplicate() throws BridgeException {
		// Defaults to true, so a message with no duplicate flag is treated as a duplicate.
		return getBooleanProperty(PROPERTY_DUP, true);
	}

	/**
	 * Sets the message retain.
	 * 
	 * @param theRetain the retain
	 */
	public void setMessageRetain(boolean theRetain) {
		setBooleanProperty(PROPERTY_RETAIN, theRetain);
	}

	/**
	 * Checks if is retained.
	 * 
	 * @return true, if is retained
	 * @throws BridgeException 
	 */
	public boolean isRetained() throws BridgeException {
		// Defaults to false: an unset retain flag means not retained.
		return getBooleanProperty(PROPERTY_RETAIN, false);
	}

	/**
	 * Sets the resource name.
	 * 
	 * @param resourceName the new resource name
	 */
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
	
	/**
	 * Sets the source resource name used for publication of the message.
	 * 
	 * @param theSourceResourceName the source resource name
	 */
	public void setSourceResourceName(String theSourceResourceName) {
		// A null name is ignored, leaving any earlier source name in place.
		setProperty(PROPERTY_SOURCERESOURCENAME, theSourceResourceName);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ibm.micro.bridge.BridgeMessage#getSourceResourceName
	 * ()
	 */
	public String getSourceResourceName() throws BridgeException {
		// Falls back to the destination resource name, and returns null rather than throwing when
		// both are unset.
		return getProperty(PROPERTY_SOURCERESOURCENAME, getResourceName());
	}	
	
	/**
	 * Sets the message body.
	 * 
	 * @param messageBody the new message body
	 */
	public void setMessageBody(byte[] messageBody) {
		this.messageBody = messageBody;	
	}
	
	/**
	 * Sets the message properties.
	 * 
	 * @param messageProperties the new message properties
	 */
	public void setMessageProperties(Properties messageProperties) {
		if (messageProperties == null) {
			this.messageProperties = new Properties();
		} else {
			// Stored by reference, so the caller and this message see each other's changes.
			this.messageProperties = messageProperties;
		}
	}
}
