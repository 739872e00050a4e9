package com.ibm.micro.bridge;

import java.util.Properties;

/**
 * Message A message contains the following 1) Source routing target 2) Source and target quality of
 * service (qos) 3) All user mode properties.
 */
public interface BridgeMessage {
	
		/**
		 * Gets the message body.
		 * 
		 * @return the message body
		 */
		public byte[] getMessageBody();

		/**
		 * Sets the message body.
		 * 
		 * @param theMessageBody the new message body
		 */
		public void setMessageBody(byte[] theMessageBody);
		/**
		 * Set the destination resource name for the message.
		 * 
		 * @param theResourceName
		 *            The destination resource name for the message.
		 */
		public void setResourceName(String theResourceName);

		/**
		 * Gets the resource name.
		 * 
		 * @return The destination resource name for the message.
		 */
		public String getResourceName();
	
		/**
		 * Message retain.
		 * 
		 * @param retain the retain
		 */
		public void setMessageRetain(boolean retain);
		
		/**
		 * Gets the message retain.
		 * 
		 * @return the message retain
		 * @throws BridgeException 
		 */
		public boolean isRetained()throws BridgeException;

		
		
		/**
		 * Gets the message quality of service.
		 * 
		 * @return the message qos
		 * @throws BridgeException 
		 */
		public int getMessageQoS()throws BridgeException;

		/**
		 * Gets the source destination resource name of the message. Used for publication on the
		 * destination broker. This may not be the same as the destination resource name property of
		 * the message.
		 *
		 * @return theResourceName
		 * @throws com.ibm.micro.bridge.BridgeException
		 *         if the resource name property has not been set
		 */
		public String getSourceResourceName() throws BridgeException;

		/**
		 * Gets a String property value.
		 *
		 * @param theKey
		 *        The property to retrieve.
		 * 
		 * @return The property value associated with the key.
		 * 
		 * @throws com.ibm.micro.bridge.BridgeException
		 *         if keyValue is not defined attached to the message.
		 */
		public String getProperty(String theKey) 
			throws BridgeException;

		/**
		 * Gets a String property value, returning a default value if not defined.
		 * 
		 * @param theKey
		 *            The property to retrieve.
		 * @param theDefault
		 *            The default value to return.
		 * 
		 * @return The property value associated with the key, or theDefault if not defined.
		 * 
		 * @throws com.ibm.micro.bridge.BridgeException
		 */
		public String getProperty(String theKey, String theDefault) 
			throws BridgeException;

		/**
		 * Sets a message property value.
		 * 
		 * @param theKey
		 *            The property key name.
		 * @param theValue
		 *            The property value.
		 * 
		 * @throws com.ibm.micro.bridge.BridgeException
		 */
		public void setProperty(String theKey, String theValue)
			throws BridgeException;
		
		/**
		 * Gets the message properties.
		 * 
		 * @return the message properties
		 */
		public Properties getMessageProperties();
}
