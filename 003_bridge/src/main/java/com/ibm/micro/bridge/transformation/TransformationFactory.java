package com.ibm.micro.bridge.transformation;

import com.ibm.micro.registry.Provider;

/**
 * A factory for one kind of {@link Transformation}, registered in the
 * {@link com.ibm.micro.bridge.registry.TransformationRegistry} under the name that a bridge's
 * <code>transformation.N.class</code> property gives.
 */
public interface TransformationFactory extends Provider {

	/**
	 * The registry type of every transformation factory.
	 */
	public static final String TYPE = "com.ibm.micro.bridge.transformation.TransformationFactory";

	/**
	 * @return a new transformation
	 */
	public Transformation getTransformation();
}
