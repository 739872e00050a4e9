/*
 * Stand-in for the MqttException of the MQTT client API (com.ibm.mqtt), part of the MqttClient stub.
 */
package com.ibm.mqtt;

/**
 * Thrown by the {@link MqttClient} stub when an MQTT operation fails.
 */
public class MqttException extends Exception {

	public MqttException(String message) {
		super(message);
	}

	public MqttException(String message, Throwable cause) {
		super(message, cause);
	}
}
