package com.ibm.micro.sample.bridge.transformation;

import com.ibm.micro.bridge.transformation.AbstractTransformationFactory;
import com.ibm.micro.bridge.transformation.Transformation;

/**
 * Class ReportByExceptionFactory is the sample implementation of the
 * TransformationFactory interface. It provides the facility to construct new
 * instances of the ReportByException transformation.
 */
public class ReportByExceptionFactory extends AbstractTransformationFactory 
{
	/**
	 * TransformationFactory interface method - returns the name of the
	 * transformation.
	 */
	public String getName()
	{
	    return ReportByException.class.getName();
	}

	/**
	 * TransformationFactory interface method - returns an instance of the
	 * ReportByException transformation
	 */
	public com.ibm.micro.bridge.transformation.Transformation getTransformation()
	{
		// Each instance keeps its own last value, so duplicate checks are never shared between
		// instances.
		return new ReportByException();
	}
}
