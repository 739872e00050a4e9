/*
 * Plugs the ping transformation into the transformation framework: getName reports the
 * transformation's fully qualified class name, and getMbafTransformation builds a new instance on
 * each call.
 */
package com.ibm.micro.bridge.plugin.transform;

import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafTransformationFactory;

public class ApplicationPingTransformationFactory extends MbafTransformationFactory {
    private static final String COPYRIGHT = "(C) COPYRIGHT Example Corp., 2003, 2004. All Rights Reserved * Licensed Materials - Property of Example Corp. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * @see com.ibm.micro.bridge.plugin.transform.mbaf.MbafTransformationFactory#getName()
     */
	public String getName() {
		return ApplicationPingTransformation.class.getName();
	}

    /**
     * @see com.ibm.micro.bridge.plugin.transform.mbaf.MbafTransformationFactory#getMbafTransformation()
     */
    public MbafBaseTransformation getMbafTransformation() {
        // A fresh object per call means no two transformations share template, pattern or
        // controller-index state.
        return new ApplicationPingTransformation();
    }
}
