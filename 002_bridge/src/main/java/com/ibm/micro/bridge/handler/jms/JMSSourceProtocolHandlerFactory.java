/*
 * Hands out JMS source protocol handlers to the bridge, under a name made of Bridge.SOURCE
 * followed by the MQJMS connection class alias.
 */
package com.ibm.micro.bridge.handler.jms;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.handler.ProtocolHandler;
import com.ibm.micro.bridge.handler.ProtocolHandlerFactory;

public class JMSSourceProtocolHandlerFactory implements ProtocolHandlerFactory {

	/**
	 * Every call builds a new handler, so callers never share one.
	 */
	public ProtocolHandler getProtocolHandler() {
		return new JMSSourceProtocolHandler();
	}

	
	public String getName() {
		return new StringBuffer().append(Bridge.SOURCE).append(Bridge.MQJMS_CONNECTION_CLASS_ALIAS).toString();
	}
	
	public String getType() {
		return ProtocolHandlerFactory.TYPE;
	}

}
