package com.ibm.micro.bridge.handler;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.MessageArrivedHandler;
import com.ibm.micro.bridge.MessageFromSourceHandler;
import com.ibm.micro.bridge.MessageFromTargetHandler;
import com.ibm.micro.bridge.TransformMessageHandler;
import com.ibm.micro.bridge.connection.SourceBridgeConnection;

/**
 * Class that needs to be extended if sending messages
 * from a source
 * 
 */
public abstract class SourceProtocolHandler extends ProtocolHandler
		implements MessageFromTargetHandler, MessageArrivedHandler {

	/**
	 * Class that sends messages to the target
	 */
	protected MessageFromSourceHandler target = null;
	
	/**
	 * Class that handles messages arriving
	 */
	protected TransformMessageHandler route = null;
	
	/**
	 * Source connection
	 */
	protected SourceBridgeConnection connection = null;

	/**
	 * The number of the matching route to this handler
	 */
	private int routeIndex = 0;

	/**
	 * When a message arrives
	 */
	public abstract void messageArrived(BridgeMessageImp message);

	/**
	 * Respond to the source for a message that was not forwarded
	 * 
	 * @throws BridgeException
	 */
	public abstract void handleNullMessage(BridgeMessageImp msg)
			throws BridgeException;

	
	
	/**
	 * A release has arrived and must be forwarded to the target
	 */
	public void releaseArrived(BridgeMessageImp msg){
		try {
			// A release from the source is passed on to the target. Failure is logged rather than
			// thrown, since this method declares no exception.
			target.sendRelease(msg);
		} catch (BridgeException be) {
			// The whole BridgeException is logged here; the target handler logs only its cause.
			Bridge.getBridge().getLog().error(be.getMsgId(),be.getInserts(),be);
		}
	}
	

	/**
	 * Register the route with the protocol
	 */
	public void registerTransformMessageHandler(TransformMessageHandler handle) {
		// Must be set before the first message arrives, because MQTTSourceProtocolHandler calls
		// route without a null check.
		route = handle;
	}

	/**
	 * Set the routeIndex
	 */
	public void setRouteIndex(int index) {
		routeIndex = index;
	}

	/**
	 * Get the routeIndex
	 */
	public int getRouteIndex() {
		return routeIndex;
	}

	/**
	 * Register the handler that sends the messages to the target
	 */
	public void registerMessageFromSourceHandler(MessageFromSourceHandler handle) {
		// Must likewise be set before messages or releases arrive.
		target = handle;
	}
	
	/**
	 * Get the Source Connection
	 */
	public SourceBridgeConnection getGenericConnection(){
		return connection;
	}

	/**
	 * Disconnect from the Source
	 */
	public void stop() throws BridgeException {
		// Unsubscribe while the connection is still open, then disconnect.
		getGenericConnection().stopListening();
		getGenericConnection().disconnect();
	}
	
	/**
	 * Connect to the source
	 */
	public void connect() throws BridgeException {
		// connection stays null until a subclass's initialise sets it, so calling this earlier
		// throws NullPointerException.
		getGenericConnection().connect();		
	}
	
}
