package com.ibm.micro.bridge;

/**
 * Implemented by a bridge connection to allow the pool to notify it when paired connections have lost connection.
 *
 */
public interface PairedConnectionHandler {
	
	/**
	 * Called by the bridge connection pool to alert an existing connection to a paired broker that the
	 * connection has been lost. The broker may then take the appropriate connection action, such as 
	 * discarding messages, in accordance with its settings attached to its configuration.
	 */
	public void notifyConnectionLost();

	/**
	 * Called by the bridge connection pool to alert an existing connection to a paired broker that the
	 * connection has been restored. The broker can now take the appropriate connection action to continue messaging.
	 */
	public void notifyConnectionRestored() throws BridgeException;
}
