package com.ibm.micro.bridge.handler.mqtt;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.NullMessageException;
import com.ibm.micro.bridge.connection.MQTTSourceBridgeConnection;
import com.ibm.micro.bridge.handler.SourceProtocolHandler;

import java.util.Properties;

/**
 * Implementing the protocol handler for MQTT
 * 
 * 
 */
public class MQTTSourceProtocolHandler extends SourceProtocolHandler {

	/**
	 * Called when a message arrives
	 */
	public void messageArrived(BridgeMessageImp msg) {
		// If the route throws NullMessageException, nothing is forwarded, but the source still
		// gets the reply its QoS requires, so it does not resend. All BridgeExceptions are logged,
		// not thrown.
		try {
			try {
				// pass onto rules
				BridgeMessageImp transformedMsg = route
						.messageArrived(msg);
				// forward onto the target
				target.sendMessage(transformedMsg);

			} catch (NullMessageException e) {
				//send null message response return code
				handleNullMessage(msg);
			}
		} catch (BridgeException ex) {
			Bridge.getBridge().getLog().error(ex.getMsgId(),ex.getInserts(),ex);
		}
	}

	/**
	 * Handle the sending of a null message
	 */
	public void handleNullMessage(BridgeMessageImp msg) throws BridgeException {
		int qos = -1;
		qos = msg.getMessageQoS();
		// QoS 0 needs no reply, QoS 1 gets a PUBACK and QoS 2 gets a PUBREC. Any other value
		// throws 2091 naming the qos field.
		switch(qos){
		case 0:
			//nothing
			break;
		case 1:
			sendAcknowledgement(msg);
			break;
		case 2:
			sendReceive(msg);
			break;
		default:
			throw new BridgeException(2091L, new Object[]{"qos","BridgeMessageImp"});
		}
		
	}

	
	/**
	 * Send an acknowledgement to the source
	 * 
	 * @throws BridgeException
	 */
	public void sendAcknowledgement(BridgeMessageImp msg) throws BridgeException {
		getConnection().sendAcknowledgement(msg);
	}
	
	/**
	 * Send a receive to the source
	 * @throws BridgeException 
	 * 
	 * 
	 * 
	 */
	public void sendReceive(BridgeMessageImp msg) throws BridgeException {
		getConnection().sendReceive(msg);
	}
	
	/**
	 * Send a complete to the source
	 */
	public void sendComplete(BridgeMessageImp msg) throws BridgeException {
		getConnection().sendComplete(msg);		
	}	
	
	/**
	 * Get the source connection
	 */
	public MQTTSourceBridgeConnection getConnection(){
		// Valid only after initialise; before that, connection is null.
		return (MQTTSourceBridgeConnection)connection;
	}


	public void shutdown() throws BridgeException {
		getConnection().shutdown();		
	}

	/**
	 * Initialise the connection protocols
	 * @throws BridgeException 
	 * 
	 */
	public void initialise(Properties connectionProperties) throws BridgeException {
		connection = new MQTTSourceBridgeConnection();
		getConnection().initialise(connectionProperties);
		// Registering this handler routes arriving messages to messageArrived.
		getConnection().registerMessageArrivedHandler(this);
		
	}

	/**
	 * Starts the connection protocols
	 * 
	 * 
	 */
	public void start() {
		// Subscribe errors are logged inside startListening, so this declares no exception.
		getConnection().startListening();
	}
}
