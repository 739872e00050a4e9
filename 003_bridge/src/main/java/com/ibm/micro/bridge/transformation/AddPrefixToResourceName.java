package com.ibm.micro.bridge.transformation;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.BridgeProperties;

import java.util.Properties;

/**
 * Built-in transformation that puts the <code>prefix</code> parameter in front of the message's
 * resource name (the target topic or queue).
 */
public class AddPrefixToResourceName implements Transformation {

	private String prefix = null;

	/**
	 * @param properties must hold <code>prefix</code>
	 */
	public void initialise(Properties properties) throws BridgeException {
		prefix = BridgeProperties.getProperty(properties.getProperty("name"), properties, "prefix");
	}

	public BridgeMessage doTransformation(BridgeMessage message) {
		message.setResourceName(prefix + message.getResourceName());
		return message;
	}
}
