package com.ibm.micro.bridge;

/**
 * Implemented by a bridge source to allow it to receive messages for forwarding.
 */
public interface MessageArrivedHandler {

	/**
	 * Called by a target to preliminarily accept a message and determine whether it can be
	 * successfully forwarded on to the MicroBroker Bridge Engine.
	 * 
	 * @param theMessage
	 */
	public void messageArrived(BridgeMessageImp theMessage);
	
	/**
	 * Called by a target to notify the source that it has received the message and
	 * the message can be released from storage. 
	 * @param theMessage
	 */
	public void releaseArrived(BridgeMessageImp theMessage);
}
