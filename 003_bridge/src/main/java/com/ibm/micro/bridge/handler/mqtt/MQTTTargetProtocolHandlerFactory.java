package com.ibm.micro.bridge.handler.mqtt;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.handler.ProtocolHandler;
import com.ibm.micro.bridge.handler.ProtocolHandlerFactory;

/**
 * Factory Class to create and get a Target Protocol Handler
 * 
 * 
 */
public class MQTTTargetProtocolHandlerFactory implements
		ProtocolHandlerFactory {

	/**
	 * Get the MQTT Target Handler
	 */
	public ProtocolHandler getProtocolHandler() {
		return new MQTTTargetProtocolHandler();
	}

	/**
	 * Get the name of the Protocol Handler name
	 */
	public String getName() {
		// Bridge.TARGET followed by the MQTT alias. This differs from the source factory's name
		// only in the prefix.
		return new StringBuffer().append(Bridge.TARGET).append(Bridge.MQTT_CONNECTION_CLASS_ALIAS).toString();
	}

	/**
	 * Get the Protocol Handler type
	 * 
	 * 
	 */
	public String getType() {
		return ProtocolHandlerFactory.TYPE;
	}

}
