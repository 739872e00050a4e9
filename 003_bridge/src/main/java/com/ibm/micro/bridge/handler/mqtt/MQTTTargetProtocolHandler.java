package com.ibm.micro.bridge.handler.mqtt;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.connection.MQTTTargetBridgeConnection;
import com.ibm.micro.bridge.handler.TargetProtocolHandler;

import java.util.Properties;

/**
 * Protocol Handler for MQTT. This sends to the MQTT server
 * 
 */
public class MQTTTargetProtocolHandler extends TargetProtocolHandler {

	
	/**
	 * Initialise the handler
	 */
	public void initialise(Properties connectionProperties) throws BridgeException {
		connection = new MQTTTargetBridgeConnection();
		getConnection().initialise(connectionProperties);
		
		// Registered after initialise, so that responses from the server reach this handler.
		getConnection().registerMessageArrivedHandler(this);
	
	}

	/**
	 * Start listening on the MQTT connection
	 */
	public void start(){
		getConnection().startListening();
	}

	
	/**
	 * Disconnect from the Server
	 */
	public void stop() throws BridgeException {
		// Overrides the base stop, which only disconnects, so that listening stops before the
		// disconnect.
		getConnection().stopListening();
		getConnection().disconnect();
	}

	/**
	 * Send a message to the server
	 * 
	 * 
	 */
	public void sendMessage(BridgeMessageImp msg) throws BridgeException {
		getConnection().sendMessage(msg);	
	}
	
	/**
	 * Return a release message to the server
	 */
	public void sendRelease(BridgeMessageImp msg) throws BridgeException {
		getConnection().sendRelease(msg);
	}
	
	
	/**
	 * Get the MQTT connection
	 */
	public MQTTTargetBridgeConnection getConnection(){
		// Null until initialise has run.
		return (MQTTTargetBridgeConnection)connection;
	}


	/**
	 * Disconnect
	 */
	public void shutdown() throws BridgeException {
		getConnection().shutdown();	
	}

	
	
	
	
}
