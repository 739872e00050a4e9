package com.ibm.micro.bridge.plugin.transform;

import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafTransformationFactory;

/**
 * This class is responsible for creating an instance of {@link ALETagReadTransformation}.
 */
public class ALETagReadTransformationFactory extends MbafTransformationFactory
{
	private static final String COPYRIGHT = "(C) COPYRIGHT International Business Machines Corp., 2003, 2004. All Rights Reserved * Licensed Materials - Property of IBM US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * Determines the name of this transformation factory.
	 */
	public String getName()
	{
		return ALETagReadTransformation.class.getName();
	}
	
	/**
	 * Returns a new MbafBaseTransformation
	 * 
	 * @return a MbafBaseTransformation
	 */
	public MbafBaseTransformation getMbafTransformation() 
	{
		return new ALETagReadTransformation();
	}
}
