package com.ibm.micro.bridge;

/**
 * Implemented by a MicroBroker Bridge to allow the bridge to send messages back down from the
 * target for processing. The source will implement the way in which it sends the confirmation of
 * message receipt to the target according to the QoS and nature of the messaging interface it is
 * wrapping.
 */
public interface MessageFromTargetHandler {

	/**
	 * Called by the MicroBroker Bridge Engine to send an acknowledgement down to the target. This
	 * is accompanied by a Bridge message which contains appropriate information about the message
	 * to be acknowledged.
	 * 
	 * @param theMessage
	 *        The Bridgemessage with a resource name which is unique to a particular message on the
	 *        target.
	 * @throws BridgeException
	 *         Thrown when the message cannot be forwarded down to the target.
	 */
	public void sendAcknowledgement(BridgeMessageImp theMessage) throws BridgeException;

	/**
	 * Called by the MicroBroker Bridge Engine to send a receive acknowledgement down to the target.
	 * If a negative acknowledgement is received from the target, the source needs to trigger an
	 * error in the MicroBroker Bridge Engine. This is accompanied by a Bridge message which
	 * contains appropriate information about the message to be acknowledged.
	 * 
	 * @param theMessage
	 *        The Bridgemessage with a resource name which is unique to a particular message on the
	 *        target.
	 * @throws BridgeException
	 *         Thrown when the message cannot be forwarded down to the target.
	 */
	public void sendReceive(BridgeMessageImp theMessage) throws BridgeException;

	/**
	 * Called by the MicroBroker Bridge Engine to send a complete message down to the target.
	 * 
	 * @param theMessage
	 *        The Bridgemessage with a resource name which is unique to a particular message on the
	 *        target.
	 * @throws BridgeException
	 *         Thrown when the message cannot be forwarded down to the target.
	 */
	public void sendComplete(BridgeMessageImp theMessage) throws BridgeException;
}
