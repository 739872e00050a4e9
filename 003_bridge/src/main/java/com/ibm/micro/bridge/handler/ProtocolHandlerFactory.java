package com.ibm.micro.bridge.handler;

import com.ibm.micro.registry.Provider;

/**
 * A factory for the protocol handlers of one connection class and role, registered in the
 * {@link com.ibm.micro.bridge.registry.ProtocolHandlerRegistry} under a name such as
 * <code>source.MQTT</code> or <code>target.MQJMS</code>.
 */
public interface ProtocolHandlerFactory extends Provider {

	/**
	 * The registry type of every protocol handler factory.
	 */
	public static final String TYPE = "com.ibm.micro.bridge.handler.ProtocolHandlerFactory";

	/**
	 * @return a new protocol handler
	 */
	public ProtocolHandler getProtocolHandler();
}
