package com.ibm.micro.bridge;

/**
 * Interface implemented by a bridge class which is able to transform a bridge message.
 * Typically implemented by a bridge route.
 * 
 * @see com.ibm.micro.bridge.handler.SourceProtocolHandler
 */
public interface TransformMessageHandler
{    
    /**
     * Process a message that has arrived.
     * 
     * @param msg the BridgeMessage that has just arrrived
     * @return a message that has been processed by all transformations associated with the route
     * @throws NullMessageException if the result of a transformation is null
     * @throws BridgeException if a problem is encountered in message processing     
     */
    public BridgeMessageImp messageArrived(BridgeMessage msg) throws NullMessageException, BridgeException;
}
