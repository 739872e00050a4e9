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
    static Class reportByExceptionClass;

	/**
	 * TransformationFactory interface method - returns the name of the
	 * transformation.
	 */
	public String getName()
	{
	    // Resolves the class by name once and caches it. The result is the fully qualified name of
	    // ReportByException.
	    return (( reportByExceptionClass == null ) ? (reportByExceptionClass = classForName("com.ibm.micro.sample.bridge.transformation.ReportByException")):reportByExceptionClass).getName();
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

	/**
	 * Wraps the checked ClassNotFoundException in an unchecked error so callers need not declare
	 * it.
	 */
	static Class classForName(String name)
	{
	    try
	    {
	        return Class.forName(name);
	    }
	    catch (ClassNotFoundException e)
	    {
	        throw new NoClassDefFoundError(e.getMessage());
	    }
	}
}
