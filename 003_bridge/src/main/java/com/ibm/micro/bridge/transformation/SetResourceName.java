package com.ibm.micro.bridge.transformation;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.BridgeProperties;

import java.util.Properties;

/**
 * Built-in transformation that sets the message's resource name (the target topic or queue) to
 * the <code>input</code> parameter.
 */
public class SetResourceName implements Transformation {

	private String resourceName = null;

	/**
	 * @param properties must hold <code>input</code>
	 */
	public void initialise(Properties properties) throws BridgeException {
		resourceName = BridgeProperties.getProperty(properties.getProperty("name"), properties, BridgeProperties.TRANSFORMATION_INPUT);
	}

	public BridgeMessage doTransformation(BridgeMessage message) {
		message.setResourceName(resourceName);
		return message;
	}
}
