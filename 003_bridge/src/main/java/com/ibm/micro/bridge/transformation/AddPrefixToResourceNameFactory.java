package com.ibm.micro.bridge.transformation;

/**
 * Makes the built-in {@link AddPrefixToResourceName} transformation.
 */
public class AddPrefixToResourceNameFactory extends AbstractTransformationFactory {

	/**
	 * @return the class name of the transformation, which a bridge's transformation.N.class names
	 */
	public String getName() {
		return AddPrefixToResourceName.class.getName();
	}

	/**
	 * @return a new {@link AddPrefixToResourceName}
	 */
	public Transformation getTransformation() {
		return new AddPrefixToResourceName();
	}
}
