package com.ibm.micro.bridge.registry;

import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.registry.Registry;
import com.ibm.micro.registry.RegistryException;

/**
 * The transformation registry locates the named transformation factories through the component
 * registry. One instance is shared by the bridge, the command-line manager and the plug-in bundles.
 */
public class TransformationRegistry implements TransformationRegistryService {

	private static TransformationRegistry instance = null;

	/**
	 * The component registry
	 */
	private Registry registry = null;

	/**
	 * Constructs a TransformationRegistry using the Registry singleton.
	 */
	protected TransformationRegistry() {
		registry = Registry.getRegistry();
	}

	/**
	 * @return the single transformation registry
	 */
	public static synchronized TransformationRegistry getInstance() {
		if (instance == null) {
			instance = new TransformationRegistry();
		}
		return instance;
	}

	/**
	 * Returns the named factory from the registry.
	 * 
	 * @param name the factory name, the class name of its transformation
	 * @param listener told when the factory is registered or unregistered
	 * @return the factory, or null when none of that name is registered
	 */
	public TransformationFactory getTransformationFactory(String name, ProviderListener listener) {
		return (TransformationFactory) registry.getComponent(name, TransformationFactory.TYPE, listener);
	}

	/**
	 * @return the registered transformation factories
	 */
	public TransformationFactory[] listAvailableFactories() {
		Provider providers[] = registry.listComponents(TransformationFactory.TYPE);
		TransformationFactory factories[] = new TransformationFactory[providers.length];
		for (int i = 0; i < providers.length; i++) {
			factories[i] = (TransformationFactory) providers[i];
		}
		return factories;
	}

	public void registerTransformationFactory(TransformationFactory factory) throws RegistryException {
		registry.registerComponent(factory);
	}

	public void unregisterTransformationFactory(TransformationFactory factory) throws RegistryException {
		registry.unregisterComponent(factory);
	}

	/**
	 * Unregisters every transformation factory, as when the bridge bundle stops.
	 */
	public void reset() {
		TransformationFactory factories[] = listAvailableFactories();
		for (int i = 0; i < factories.length; i++) {
			try {
				registry.unregisterComponent(factories[i]);
			} catch (RegistryException e) {
				// the registry keeps it; nothing more can be done here
			}
		}
	}
}
