package com.ibm.micro.registry;

/**
 * The ProviderListener interface is used by the service registry when 
 * a caller requests that it inform them when a service
 * is registered.
 */
public interface ProviderListener {

	/**
	 * Called after the entry holds the provider; serviceUnregistered is called before the entry is
	 * cleared.
	 */
	public void serviceRegistered(Provider component);
	public void serviceUnregistered(Provider component);
}
