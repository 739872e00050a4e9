package com.ibm.micro.bridge.transformation;

/**
 * Base class for transformation factories: it gives the registry type, so a factory only names
 * itself and makes its transformations.
 */
public abstract class AbstractTransformationFactory implements TransformationFactory {

	/**
	 * @return {@link TransformationFactory#TYPE}
	 */
	public String getType() {
		return TransformationFactory.TYPE;
	}
}
