package com.ibm.micro.bridge.registry;

import com.ibm.micro.bridge.handler.ProtocolHandlerFactory;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.registry.Registry;
import com.ibm.micro.registry.RegistryException;

/**
 * The protocol handler registry locates the factories of the connection protocol handlers, such
 * as <code>source.MQTT</code>, through the component registry. One instance is shared by the
 * bridge, the command-line manager and the plug-in bundles.
 */
public class ProtocolHandlerRegistry {

	private static ProtocolHandlerRegistry instance = null;

	/**
	 * The component registry
	 */
	private Registry registry = null;

	/**
	 * Constructs a ProtocolHandlerRegistry using the Registry singleton.
	 */
	protected ProtocolHandlerRegistry() {
		registry = Registry.getRegistry();
	}

	/**
	 * @return the single protocol handler registry
	 */
	public static synchronized ProtocolHandlerRegistry getInstance() {
		if (instance == null) {
			instance = new ProtocolHandlerRegistry();
		}
		return instance;
	}

	/**
	 * Returns the named factory from the registry.
	 * 
	 * @param name the factory name: role prefix and connection class alias
	 * @param listener told when the factory is registered or unregistered
	 * @return the factory, or null when none of that name is registered
	 */
	public ProtocolHandlerFactory getProtocolHandlerFactory(String name, ProviderListener listener) {
		return (ProtocolHandlerFactory) registry.getComponent(name, ProtocolHandlerFactory.TYPE, listener);
	}

	/**
	 * @return the registered protocol handler factories
	 */
	public ProtocolHandlerFactory[] listAvailableFactories() {
		Provider providers[] = registry.listComponents(ProtocolHandlerFactory.TYPE);
		ProtocolHandlerFactory factories[] = new ProtocolHandlerFactory[providers.length];
		for (int i = 0; i < providers.length; i++) {
			factories[i] = (ProtocolHandlerFactory) providers[i];
		}
		return factories;
	}

	public void registerProtocolHandlerFactory(ProtocolHandlerFactory factory) throws RegistryException {
		registry.registerComponent(factory);
	}

	public void unregisterProtocolHandlerFactory(ProtocolHandlerFactory factory) throws RegistryException {
		registry.unregisterComponent(factory);
	}

	/**
	 * Removes a listener that a lookup of the named factory added.
	 */
	public void removeProtocolHandlerFactoryListener(String name, ProviderListener listener) {
		registry.removeComponentListener(name, ProtocolHandlerFactory.TYPE, listener);
	}
}
