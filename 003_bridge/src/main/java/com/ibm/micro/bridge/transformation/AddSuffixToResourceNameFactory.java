package com.ibm.micro.bridge.transformation;

/**
 * Makes the built-in {@link AddSuffixToResourceName} transformation.
 */
public class AddSuffixToResourceNameFactory extends AbstractTransformationFactory {

	/**
	 * @return the class name of the transformation, which a bridge's transformation.N.class names
	 */
	public String getName() {
		return AddSuffixToResourceName.class.getName();
	}

	/**
	 * @return a new {@link AddSuffixToResourceName}
	 */
	public Transformation getTransformation() {
		return new AddSuffixToResourceName();
	}
}
