package com.ibm.micro.bridge.handler;

import com.ibm.micro.bridge.BridgeException;

import java.util.Properties;

/**
 * Abstract class for any protocol handler
 * 
 *
 */
public abstract class ProtocolHandler {
	
	/**
	 * Name of the unique protocol handler
	 */
	public static final String PROTOCOL_HANDLER_ID = "protocolHandlerID";
	
	/**
	 * initialising the protocol handler
	 * 
	 */
	public abstract void initialise(Properties connectionProperties) throws BridgeException;

	/**
	 * Any pre start methods required to start listening to incoming connections
	 * should happen here. Eg. In and outbound.
	 * 
	 */
	public void start() throws BridgeException {
		
	}
	
	/**
	 * Stop listening to incoming connections
	 * 
	 */
	public abstract void stop() throws BridgeException;

	
	/**
	 * Disconnect Protocol handler
	 * 
	 */
	public abstract void shutdown() throws BridgeException;

	
	/**
	 * Each handler in this package passes this on to its connection's connect. The connection is
	 * created in initialise, so call initialise first.
	 */
	public abstract void connect() throws BridgeException;
}
