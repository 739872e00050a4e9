package com.ibm.micro.bridge.connection;

/**
 * Interface for the target Protocol connection
 * 
 */
public interface TargetBridgeConnection extends BridgeConnection {
	
}
