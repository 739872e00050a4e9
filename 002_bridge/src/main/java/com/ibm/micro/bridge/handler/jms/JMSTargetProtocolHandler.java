package com.ibm.micro.bridge.handler.jms;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.connection.jms.JMSTargetBridgeConnection;
import com.ibm.micro.bridge.handler.TargetProtocolHandler;

import java.util.Properties;

/**
 * 
 * JMS Target protocol handler supports QoS 0, 1 and 2 to transfer messages. The
 * flows for each supported QoS are as follows:
 * 
 * 
 * QoS level 0:
 * 
 * Target side receives the message Write the message to the configured JMS queue
 * Commit
 * 
 * QoS level 1:
 * 
 * Target side receives the message Write the message to the configured JMS queue
 * Commit
 * Send ACK
 * 
 * QoS level 2:
 * 
 * Target receives the message Write the message to the configured sync JMS queue
 * Commit
 * Send Received
 * 
 * Source side receives the Received mark the sync queue message as pending
 * completion Send Release
 * 
 * Target side receives release remove message from the sync JMS queue move the
 * message to the configured JMS queue commit Send Complete
 * 
 * Source side receives complete remove sync queue message Commit
 */
public class JMSTargetProtocolHandler extends TargetProtocolHandler {

	public void initialise(Properties connectionProperties) throws BridgeException {
		connection = new JMSTargetBridgeConnection();
		getConnection().initialise(connectionProperties);
	}

	/**
	 * Any QoS other than 0, 1 or 2 is ignored without error.
	 */
	public void sendMessage(BridgeMessageImp msg) throws BridgeException {

		int qos = msg.getMessageQoS();
		switch (qos) {
		case 0:
			sendMessageQOS0(msg);
			break;
		case 1:
			sendMessageQOS1(msg);
			break;
		case 2:
			sendMessageQOS2(msg);
			break;
		}

	}

	public JMSTargetBridgeConnection getConnection() {
		return (JMSTargetBridgeConnection) connection;
	}

	/**
	 * Failures are logged and not rethrown, and no reply is sent to the source.
	 */
	private void sendMessageQOS0(BridgeMessageImp msg) {

		try {
			getConnection().putToTargetQ(msg);
			
			Bridge.getTrace().traceOneArg((byte) 4, this, (short) 1550,
							new Integer(msg.getMessageID()));

		} catch (BridgeException ex) {
			Bridge.getBridge().getLog().error(ex.getMsgId(), ex.getInserts(),
					ex.getCause());
		}

	}

	private void sendMessageQOS1(BridgeMessageImp msg) {
		try {
			getConnection().putToTargetQ(msg);
		
			Bridge.getTrace().traceOneArg((byte) 4, this, (short) 1550,
					new Integer(msg.getMessageID()));
	
			// The ACK is sent only after the put succeeds. On failure none is sent, so the source
			// resends after its 10 second timeout.
			acknowledgeArrived(msg);				
		} catch (BridgeException ex) {
			Bridge.getBridge().getLog().error(ex.getMsgId(), ex.getInserts(),
					ex.getCause());
		}

	}

	private void sendMessageQOS2(BridgeMessageImp msg) {

		try {
			
			// A QoS 2 message goes to the sync queue and moves to the target queue only on
			// release.
			getConnection().putToSyncQ(msg);
			
			Bridge.getTrace().traceOneArg((byte) 4, this, (short) 1550,
					new Integer(msg.getMessageID()));
			
			receiveArrived(msg);

		} catch (BridgeException ex) {
			Bridge.getBridge().getLog().error(ex.getMsgId(), ex.getInserts(),
					ex.getCause());
		}

	}

	/**
	 * The message moves from the sync queue to the target queue, then complete is signalled.
	 * Unlike in sendMessage, exceptions propagate here.
	 */
	public void sendRelease(BridgeMessageImp msg) throws BridgeException {
		
		getConnection().moveMessage(msg);

		Bridge.getTrace().traceOneArg((byte) 4, this, (short) 1550,
				new Integer(msg.getMessageID()));
		
		completeArrived(msg);

	}

	public void shutdown()throws BridgeException {
		
		getConnection().shutdown();
		
	}

}
