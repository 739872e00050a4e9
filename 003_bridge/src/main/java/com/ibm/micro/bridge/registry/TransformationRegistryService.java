package com.ibm.micro.bridge.registry;

import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.registry.RegistryException;

/**
 * The OSGi service through which bundles plug transformation factories into the bridge. The
 * bridge bundle registers the {@link TransformationRegistry} singleton under this interface.
 */
public interface TransformationRegistryService {

	/**
	 * Makes the factory available to the routes of the bridge.
	 * 
	 * @param factory the factory, registered under its name
	 * @throws RegistryException when a factory of that name is already registered
	 */
	public void registerTransformationFactory(TransformationFactory factory) throws RegistryException;

	/**
	 * Withdraws the factory.
	 * 
	 * @param factory the factory to withdraw
	 * @throws RegistryException when the registry refuses
	 */
	public void unregisterTransformationFactory(TransformationFactory factory) throws RegistryException;
}
