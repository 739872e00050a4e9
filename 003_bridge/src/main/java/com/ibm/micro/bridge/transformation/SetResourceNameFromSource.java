package com.ibm.micro.bridge.transformation;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;

import java.util.Properties;

/**
 * Built-in transformation that sets the message's resource name back to the name of the source
 * resource it arrived on, undoing a route's <code>target.resource.name</code> or an earlier
 * transformation.
 */
public class SetResourceNameFromSource implements Transformation {

	/**
	 * No parameters.
	 */
	public void initialise(Properties properties) {
	}

	public BridgeMessage doTransformation(BridgeMessage message) throws BridgeException {
		message.setResourceName(message.getSourceResourceName());
		return message;
	}
}
