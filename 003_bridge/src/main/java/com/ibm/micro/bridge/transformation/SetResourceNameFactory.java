package com.ibm.micro.bridge.transformation;

/**
 * Makes the built-in {@link SetResourceName} transformation.
 */
public class SetResourceNameFactory extends AbstractTransformationFactory {

	/**
	 * @return the class name of the transformation, which a bridge's transformation.N.class names
	 */
	public String getName() {
		return SetResourceName.class.getName();
	}

	/**
	 * @return a new {@link SetResourceName}
	 */
	public Transformation getTransformation() {
		return new SetResourceName();
	}
}
