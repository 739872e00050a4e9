package com.ibm.micro.bridge.connection;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.PairedConnectionHandler;

import java.util.Properties;

/**
 * The BridgeConnection interface represents a connection in 
 * terms of configuration.
 */
public interface BridgeConnection { 
	
	/**
	 * Property name of the connection ID.
	 */
 	public static final String CONNECTION_ID = "connectionID";

 	/**
 	 * Initialisation of values. See specific bridge application implementation
 	 * @param connectionProperties
 	 * @throws BridgeException
 	 */
 	public void initialise(Properties connectionProperties) throws BridgeException;

    /**
     * Connect to end point
     * @throws BridgeException
     */
    public void connect() throws BridgeException;	

    /**
     * Disconnect from end point
     * @throws BridgeException
     */
    public void disconnect() throws BridgeException;
    
    
    /**
     * Shutdown this connection and release resources
     * @throws BridgeException
     */
    public void shutdown() throws BridgeException;
    
    /**
     * The handler is told when this connection is lost or restored, so that both sides of a
     * bridged pair follow each other.
     */
    public void registerPairedConnectionHandler(PairedConnectionHandler connectionHandler);
    	
}
