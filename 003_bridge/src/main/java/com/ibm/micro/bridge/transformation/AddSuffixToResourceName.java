package com.ibm.micro.bridge.transformation;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.BridgeProperties;

import java.util.Properties;

/**
 * Built-in transformation that appends the <code>input</code> parameter to the message's
 * resource name (the target topic or queue).
 */
public class AddSuffixToResourceName implements Transformation {

	private String suffix = null;

	/**
	 * @param properties must hold <code>input</code>
	 */
	public void initialise(Properties properties) throws BridgeException {
		suffix = BridgeProperties.getProperty(properties.getProperty("name"), properties, BridgeProperties.TRANSFORMATION_INPUT);
	}

	public BridgeMessage doTransformation(BridgeMessage message) {
		message.setResourceName(message.getResourceName() + suffix);
		return message;
	}
}
