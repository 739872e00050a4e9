package com.ibm.micro.bridge.transformation;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.BridgeProperties;

import java.util.Properties;

/**
 * Built-in transformation that puts the <code>input</code> parameter in front of the message's
 * resource name (the target topic or queue).
 */
public class AddPrefixToResourceName implements Transformation {

	private String prefix = null;

	/**
	 * @param properties must hold <code>input</code>
	 */
	public void initialise(Properties properties) throws BridgeException {
		prefix = BridgeProperties.getProperty(properties.getProperty("name"), properties, BridgeProperties.TRANSFORMATION_INPUT);
	}

	public BridgeMessage doTransformation(BridgeMessage message) {
		message.setResourceName(prefix + message.getResourceName());
		return message;
	}
}
