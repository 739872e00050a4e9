package com.ibm.micro.bridge;

/**
 * Implemented by a bridge source to allow bridge to receive different response messages for a given message.
 */
public interface ResponseMessageHandler {
	
	/**
	 * None of these declares BridgeException, so implementations must handle their own failures.
	 */
	public void acknowledgeArrived(BridgeMessageImp theMessage);
	public void receiveArrived(BridgeMessageImp theMessage);
	public void completeArrived(BridgeMessageImp theMessage);

}
