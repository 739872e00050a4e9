package com.ibm.micro.bridge;

/**
 * Implemented by a bridge source to allow the bridge to send messages up to the source
 * for processing. The source will implement the way in which it sends the confirmation
 * of message receipt to the target according to the QoS and nature of the messaging
 * interface it is wrapping. 
 */
public interface MessageFromSourceHandler {

	/**
	 * Called by the MicroBroker Bridge Engine to send a message up to the source and receive and
	 * preliminary confirmation that it was received. Note that the source must implement this
	 * method when it first processes the message and before attempting to process it.
	 * 
	 * @param theMessage The BridgeMessage to forward up to the source.
	 * @throws BridgeException Thrown if the source cannot forward the message up for processing.
	 */
	public void sendMessage(BridgeMessageImp theMessage) throws BridgeException;
	
	/**
	 * Called by the MicroBroker Bridge Engine to send a release message up to the source when it has 
	 * successfully forwarded a QoS 2 message to the target. If a negative confirmation occurs here,
	 * the message will be republished by the source but will need to be ignored by the MicroBroker Bridge
	 * Engine.
	 * 
	 * @param theMessage The Bridgemessage to release up to the source.
	 */
	public void sendRelease(BridgeMessageImp theMessage) throws BridgeException;
}
