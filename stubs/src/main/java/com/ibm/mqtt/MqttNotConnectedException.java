/*
 * Stand-in for the MqttNotConnectedException of the MQTT client API (com.ibm.mqtt), part of the MqttClient stub.
 */
package com.ibm.mqtt;

/**
 * A kind of {@link MqttException} thrown by the {@link MqttClient} stub.
 */
public class MqttNotConnectedException extends MqttException {

	public MqttNotConnectedException(String message) {
		super(message);
	}

	public MqttNotConnectedException(String message, Throwable cause) {
		super(message, cause);
	}
}
