package com.ibm.micro.bridge.plugin.transform.mbaf;

import com.ibm.micro.bridge.transformation.Transformation;
import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

/**
 * Base class for factories that create instances of <code>Transformations
 * </code> that use the Middleware (MBAF) encoding service.
 * 
 * <p>This factory passes its <code>MicroBrokerSerializationService</code>
 * encoding service on to every transformation it creates.
 * 
 * <p>Sub-classes must implement <code>getMbafTransformation</code> to return
 * the appropriate type of <code>MbafTransformation</code> to create.   
 */
public abstract class MbafTransformationFactory
	implements TransformationFactory
{
	/** Copyright statement. */
	private static final String COPYRIGHT = 
		"(C) COPYRIGHT International Business Machines Corp., 2005. All Rights Reserved * Licensed Materials - Property of IBM US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/** The <code>MicroBrokerSerializationService</code> encoding service. */
	private MicroBrokerSerializationService encodingService=null;


    /**
     * Sets the <code>MicroBrokerSerializationService</code>.
     * 
     * @param encodingService the encoding service to use with 
     * 		<code>Transformations</code> created by this factory.
     */
    public void setEncodingService(MicroBrokerSerializationService encodingService)
    {
       this.encodingService = encodingService;
    }
	/**
	 * Returns a reference to the <code>MbafTransformation</code> for which
	 * this factory creates instances.
	 * 
	 * @return a reference to the Transformation for which this factory 
	 * 		creates instances.
	 */
	public Transformation getTransformation()
	{
		// hand the current encoding service reference to the new transformation
		MbafBaseTransformation t = getMbafTransformation();
        t.setEncodingService(encodingService);
		return t;
	}
	/**
	 * Returns the type of this factory, which for MBAF encoding factories is
	 * the <code>TYPE</code> field in the <code>TransformationFactory</code>
	 * interface.
	 * 
	 * @return the type of this factory.
	 */
	public String getType()
	{
		return TransformationFactory.TYPE;
	}
	/**
	 * Returns an instance of the <code>MbafTransformation</code> for which
	 * this factory was implemented. This method must be implemented by
	 * sub-classes in order to return the correct type of MBAF transformation
	 * this factory is designed to create.
	 * 
	 * @return an instance of the correct type of Transformation for which this 
	 * 		factory was implemented.
	 */
	public abstract MbafBaseTransformation getMbafTransformation();
	/**
	 * Returns the name of this specific MBAF encoding transformation
	 * factory.
	 * 
	 * @return the name of this specific MBAF encoding transformation
	 * 		factory.	 
	 */
	public abstract String getName();
}
