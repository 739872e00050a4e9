package com.ibm.micro.bridge.connection;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.MessageArrivedHandler;

import java.util.ArrayList;

/**
 * Interface for any Source Connection Protocol
 * 
 */
public interface SourceBridgeConnection extends BridgeConnection{
	/**
	 * Go to start to receive messages
	 * 
	 */
	public void startListening() throws BridgeException;
	
	/**
	 * Cease to receive messages
	 */
	public void stopListening() throws BridgeException;
	
	/**
	 * The handler called for each message arriving from the source.
	 */
	public void registerMessageArrivedHandler(MessageArrivedHandler msgHandler);
	
	/**
	 * Set the properties relating to the producer of the messages
	 */
	public void setSourceResourceProperties(ArrayList producerPropertiesList) throws BridgeException;
}
