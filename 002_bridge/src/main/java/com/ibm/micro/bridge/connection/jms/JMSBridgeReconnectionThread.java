package com.ibm.micro.bridge.connection.jms;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.PairedConnectionHandler;

public class JMSBridgeReconnectionThread implements Runnable {

	private JMSBridgeConnection jmsBridgeConnection = null;
	private PairedConnectionHandler[] pairedConnectionHandlers = null;
	
	public JMSBridgeReconnectionThread(JMSBridgeConnection jmsBridgeConn, PairedConnectionHandler[] pairedConnectionHandlers){
		jmsBridgeConnection = jmsBridgeConn;
		this.pairedConnectionHandlers = pairedConnectionHandlers;
	}
	
	public void run() {
		
		boolean connected = false;
		
		Bridge.getBridge().getLog().error(3012, new Object[] {jmsBridgeConnection.getConnectionName()});
		
		// Handlers are told of the loss before any reconnect attempt, so each stops resending and
		// undoes its in-flight sync queue removal instead of waiting on the lost connection.
		for (int i = 0; i < pairedConnectionHandlers.length; i++){
			//notify the paired handlers of the disconnect so they stop any retries in flow
			pairedConnectionHandlers[i].notifyConnectionLost();
		}
		
		// Retries connect() with no pause until it returns. The loop also ends if connection is
		// already set.
		while (jmsBridgeConnection.connection == null && connected == false){
			try {
				jmsBridgeConnection.connect();
				connected = true;
				Bridge.getBridge().getLog().info(3013, new Object[] {jmsBridgeConnection.getConnectionName()});
			} catch (BridgeException e) {
				/* Not connected yet; connected stays false and the connect is retried. */
			}
		}
		
		if (jmsBridgeConnection.connection != null){
			// If one handler fails to restart, the later handlers are still restarted, and then
			// the connection is disconnected.
			boolean restarted = true;
			for (int i = 0; i < pairedConnectionHandlers.length; i++){
				try {
					//notify the paired handlers of the reconnect so they start again
					pairedConnectionHandlers[i].notifyConnectionRestored();
				} catch (BridgeException e) {
					Bridge.getBridge().getLog().error(e.getMsgId(), e.getInserts(), e.getCause());
					restarted = false;
				}
			}
			if (!restarted) {
				try {
					jmsBridgeConnection.disconnect();	
				} catch (BridgeException be){
					Bridge.getBridge().getLog().error(3005, new Object[] {jmsBridgeConnection.getConnectionName()}, be.getCause());
				}
			}
		}
	}

}
