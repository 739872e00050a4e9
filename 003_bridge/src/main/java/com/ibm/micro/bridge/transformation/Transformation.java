package com.ibm.micro.bridge.transformation;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;

import java.util.Properties;

/**
 * A step of a route that changes each message passing through it, or drops it.
 */
public interface Transformation {

	/**
	 * Initialise the transformation.
	 * 
	 * @param properties the route's properties for this transformation: its name and parameters
	 * @throws BridgeException if initialisation fails
	 */
	public void initialise(Properties properties) throws BridgeException;

	/**
	 * Transform a message.
	 * 
	 * @param message the incoming message
	 * @return the transformed message, or null to drop the message
	 * @throws BridgeException if the message cannot be transformed
	 */
	public BridgeMessage doTransformation(BridgeMessage message) throws BridgeException;
}
