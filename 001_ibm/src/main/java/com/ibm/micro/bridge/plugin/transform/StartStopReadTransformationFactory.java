package com.ibm.micro.bridge.plugin.transform;

import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafTransformationFactory;

/**
 * The <code>StartStopReadTransformationFactory</code> class is an MBAF
 * transformation factory plugin that instantiates the <code>StartStopReadTransformation</code>
 * class as an MBAF plugin.
 */
public class StartStopReadTransformationFactory extends MbafTransformationFactory {
	
	/*
	 * copyright notice
	 */
    private static final String COPYRIGHT =
        "(C) COPYRIGHT International Business Machines Corp., 2003, 2004. All Rights Reserved * Licensed Materials - Property of IBM US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Constructs a new <code>StartStopReadTransformationFactory</code> object.
	 */
	public StartStopReadTransformationFactory() {
		super();
	}

	/**
	 * The name of the MBAF transformation class, returned as
	 * <code>com.ibm.micro.bridge.plugin.transform.StartStopReadTransformation</code>; the 
	 * <code>StartStopReadTransformationFactory</code> class returns an object of 
	 * type <code>StartStopReadTransformation</code>.
	 */
	public String getName() {
		// Returns the transformation class's fully qualified name, not the factory's. Renaming or
		// moving StartStopReadTransformation changes this value.
		return com.ibm.micro.bridge.plugin.transform.StartStopReadTransformation.class.getName();
	}

	/**
	 * Returns the MBAF transformation instance used for processing
	 * individual bridge messages. This version of 
	 * <code>StartStopReadTransformationFactory</code> simply instantiates
	 * an object of type <code>StartStopReadTransformation</code>.
	 */
	public MbafBaseTransformation getMbafTransformation() {
		// Each call returns a new instance. Its fields hold the class defaults until its own
		// doInitialize reads the properties.
		return new com.ibm.micro.bridge.plugin.transform.StartStopReadTransformation();
	}
}
