/*
 * Creates PrtJobStatusEventTransformation objects, one new instance per call, and uses that
 * class's fully qualified name as its name.
 */
package com.ibm.micro.bridge.plugin.transform;

import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafTransformationFactory;

public class PrtJobStatusEventTransformationFactory extends MbafTransformationFactory {
	private static final String COPYRIGHT = "(C) COPYRIGHT Example Vendor Corp., 2003, 2004. All Rights Reserved " //$NON-NLS-1$
			+ "* Licensed Materials - Property of Example Vendor US Government Users Restricted Rights - Use, duplication or disclosure " //$NON-NLS-1$
			+ "restricted by GSA ADP Schedule Contract with Example Vendor Corp."; //$NON-NLS-1$

	public MbafBaseTransformation getMbafTransformation() {

		// Each instance holds its own template, regex and controller index fields.
		return new PrtJobStatusEventTransformation();
	}

	public String getName() {

		return PrtJobStatusEventTransformation.class.getName();
	}
}
