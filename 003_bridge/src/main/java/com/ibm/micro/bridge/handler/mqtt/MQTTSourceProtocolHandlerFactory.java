package com.ibm.micro.bridge.handler.mqtt;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.handler.ProtocolHandler;
import com.ibm.micro.bridge.handler.ProtocolHandlerFactory;

/**
 * Factory Class to create and get a MQTT Source Protocol Handler
 * 
 * 
 */
public class MQTTSourceProtocolHandlerFactory implements ProtocolHandlerFactory{

	/**
	 * Get the MQTT Source Handler
	 */
	public ProtocolHandler getProtocolHandler() {
		return new MQTTSourceProtocolHandler();
	}

	/**
	 * Get the name of the Protocol Handler
	 */
	public String getName(){
		// The name is Bridge.SOURCE followed by the MQTT alias. The target factory uses
		// Bridge.TARGET with the same alias, so the two names differ only in the prefix.
		return new StringBuffer().append(Bridge.SOURCE).append(Bridge.MQTT_CONNECTION_CLASS_ALIAS).toString();
	}
	
	/**
	 * Get the Protocol Handler type
	 */
	public String getType(){
		return ProtocolHandlerFactory.TYPE;
	}

}
