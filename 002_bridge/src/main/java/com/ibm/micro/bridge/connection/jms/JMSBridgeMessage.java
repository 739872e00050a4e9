package com.ibm.micro.bridge.connection.jms;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;

import java.util.Properties;

/**
 * Wraps a BridgeMessageImp and keeps JMS-specific values, such as the message type and source
 * queue, as properties of that message, so they travel with it.
 */
public class JMSBridgeMessage {

	private BridgeMessageImp bridgeMsg = null;

	// Constants associated with the JMS message type
	public static final String PROPERTY_JMS_TYPE = "jmsType";
	public static final String MQJMS_TEXT = "jmsText";
	public static final String MQJMS_BYTES = "jmsBytes";
	public static final String MQJMS_SOURCE_Q = "jmsSourceQ";
	/**
	 * A message with no explicit type is treated as bytes here and in createMessageForSyncQ.
	 */
	public static final String DEFAULT_JMS_TYPE = JMSBridgeMessage.MQJMS_BYTES;

	// Constants associated with the JMS message
	public static final String PROPERTY_DESTINATION_NAME = "dest";

	/**
	 * Wrap an existing bridge message.
	 * 
	 * @param bridgeMsg
	 */
	public JMSBridgeMessage(BridgeMessageImp bridgeMsg) {
		this.bridgeMsg = bridgeMsg;
	}

	/**
	 * There is currently no validation performed here.
	 * 
	 * @param resourceName
	 * @param messageBody
	 * @param jmsType
	 * @param messageProperties
	 */
	public JMSBridgeMessage(String resourceName, byte[] messageBody,
			String jmsType, Properties messageProperties) {

		bridgeMsg = new BridgeMessageImp(resourceName, messageBody,
				messageProperties);
		// Stored as the "jmsType" property of the new bridge message.
		setJMSType(jmsType);
	}

	/**
	 * @return bridgeMessage JMS Message Type
	 */
	public String getJMSType() throws BridgeException {
		// Returns the bytes type when the property is absent.
		return bridgeMsg.getProperty(PROPERTY_JMS_TYPE,
				DEFAULT_JMS_TYPE);
	}

	/**
	 * Set the JMS message type, for example MQJMS_TEXT or MQJMS_BYTES.
	 * 
	 * @param type
	 */
	public void setJMSType(String type) {
		bridgeMsg.setProperty(PROPERTY_JMS_TYPE, type);
	}

	/**
	 * @return destinationName
	 */
	public String getDestinationName() {
		return bridgeMsg.getResourceName();
	}

	/**
	 * @return the message as a byte array.
	 */
	public byte[] getMessageBody() {
		return bridgeMsg.getMessageBody();
	}

	/**
	 * @return messageProperties
	 */
	public Properties getMessageProperties() {
		return bridgeMsg.getMessageProperties();
	}

	/**
	 * Return the bridge message associated with this JMS bridge message
	 * 
	 * @return bridgeMsg the bridge message
	 */
	public BridgeMessageImp getBridgeMessage() {
		return bridgeMsg;
	}

	public String getResourceName() {
		return bridgeMsg.getResourceName();
	}

	public String getSourceResourceName() throws BridgeException {
		return bridgeMsg.getSourceResourceName();
	}

	public void setMessageID(int id) throws BridgeException {
		bridgeMsg.setMessageID(id);
	}

	public int getMessageID() throws BridgeException {
		return this.bridgeMsg.getMessageID();
	}

	public void setSourceQueue(String queue) throws BridgeException {
		this.bridgeMsg.setProperty(MQJMS_SOURCE_Q, queue);
	}

	public String getSourceQueue() throws BridgeException {
		// Null when setSourceQueue was never called.
		return this.bridgeMsg.getProperty(MQJMS_SOURCE_Q, null);
	}

}
