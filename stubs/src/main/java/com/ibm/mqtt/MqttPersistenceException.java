/*
 * Stand-in for the MqttPersistenceException of the MQTT client API (com.ibm.mqtt), part of the MqttClient stub.
 */
package com.ibm.mqtt;

/**
 * A kind of {@link MqttException} thrown by the {@link MqttClient} stub.
 */
public class MqttPersistenceException extends MqttException {

	public MqttPersistenceException(String message) {
		super(message);
	}

	public MqttPersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
