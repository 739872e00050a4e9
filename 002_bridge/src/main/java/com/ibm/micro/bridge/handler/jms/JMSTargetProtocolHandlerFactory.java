/*
 * Hands out JMS target protocol handlers to the bridge, under a name made of Bridge.TARGET
 * followed by the MQJMS connection class alias.
 */
package com.ibm.micro.bridge.handler.jms;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.handler.ProtocolHandler;
import com.ibm.micro.bridge.handler.ProtocolHandlerFactory;

public class JMSTargetProtocolHandlerFactory implements ProtocolHandlerFactory {

	/**
	 * Every call builds a new handler, so callers never share one.
	 */
	public ProtocolHandler getProtocolHandler() {
		return new JMSTargetProtocolHandler();
	}
	
	public String getName() {
		return new StringBuffer().append(Bridge.TARGET).append(Bridge.MQJMS_CONNECTION_CLASS_ALIAS).toString();
	}

	public String getType() {
		return ProtocolHandlerFactory.TYPE;
	}

}
