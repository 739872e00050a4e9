package com.ibm.micro.bridge.transformation;

/**
 * Makes the built-in {@link SetResourceNameFromSource} transformation.
 */
public class SetResourceNameFromSourceFactory extends AbstractTransformationFactory {

	/**
	 * @return the class name of the transformation, which a bridge's transformation.N.class names
	 */
	public String getName() {
		return SetResourceNameFromSource.class.getName();
	}

	/**
	 * @return a new {@link SetResourceNameFromSource}
	 */
	public Transformation getTransformation() {
		return new SetResourceNameFromSource();
	}
}
