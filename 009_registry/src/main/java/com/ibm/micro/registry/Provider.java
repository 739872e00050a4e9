package com.ibm.micro.registry;

/**
 * A component that can be registered in the {@link Registry}. The registry
 * finds its entries by the provider's name and type.
 */
public interface Provider {

	/**
	 * @return the name this component is registered under
	 */
	public String getName();

	/**
	 * @return the kind of component, such as a log destination
	 */
	public String getType();
}
