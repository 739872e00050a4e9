package com.ibm.micro.bridge.handler;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.MessageFromSourceHandler;
import com.ibm.micro.bridge.MessageFromTargetHandler;
import com.ibm.micro.bridge.ResponseMessageHandler;
import com.ibm.micro.bridge.connection.TargetBridgeConnection;

/**
 * This class sends and receives messages
 * 
 */
public abstract class TargetProtocolHandler extends ProtocolHandler implements
		MessageFromSourceHandler, ResponseMessageHandler {

	/**
	 * The Source to send the messages back to
	 */
	protected MessageFromTargetHandler source = null;
	
	/**
	 * The target connection
	 */
	protected TargetBridgeConnection connection = null;

	
	/**
	 * Register the handler for the source
	 */
	public void registerMessageFromTargetHandler(
			MessageFromTargetHandler handler) {
		// Must be set before any acknowledgement arrives; the three callbacks below call source
		// without a null check.
		source = handler;
	}

	
	/**
	 * Send an acknowledgement to the source
	 */
	public void acknowledgeArrived(BridgeMessageImp msg){
		try {
			// A PUBACK from the target for a QoS 1 message is passed back to the source as its own
			// acknowledgement.
			source.sendAcknowledgement(msg);
		} catch (BridgeException be) {
			// Failures are logged, not thrown. Unlike the source handler, the log gets the cause
			// rather than the BridgeException.
			Bridge.getBridge().getLog().error(be.getMsgId(),be.getInserts(),be.getCause());
		}
	}

	/**
	 * Send a receive to the source
	 */
	public void receiveArrived(BridgeMessageImp msg){
		try {
			// A PUBREC from the target for a QoS 2 message is forwarded to the source.
			source.sendReceive(msg);
		} catch (BridgeException be) {
			Bridge.getBridge().getLog().error(be.getMsgId(),be.getInserts(),be.getCause());
		}
	}

	/**
	 * Complete the message sent
	 */
	public void completeArrived(BridgeMessageImp msg){
		try {
			source.sendComplete(msg);
		} catch (BridgeException be) {
			Bridge.getBridge().getLog().error(be.getMsgId(),be.getInserts(),be.getCause());
		}
	}

	/**
	 * Get the target connection
	 */
	public TargetBridgeConnection getGenericConnection(){
		return connection;
	}
	
	/**
	 * Connect to the target 
	 */
	public void connect() throws BridgeException{
		getGenericConnection().connect();
	}

	
	
	
	/**
	 * Disconnect from the target
	 */
	public void stop() throws BridgeException {
		// This only disconnects. Subclasses that listen must stop listening first in their own
		// stop.
		getGenericConnection().disconnect();
		
	}
}
