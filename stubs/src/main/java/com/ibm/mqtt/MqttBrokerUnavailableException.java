/*
 * Stand-in for the MqttBrokerUnavailableException of the MQTT client API (com.ibm.mqtt), part of the MqttClient stub.
 */
package com.ibm.mqtt;

/**
 * A kind of {@link MqttException} thrown by the {@link MqttClient} stub.
 */
public class MqttBrokerUnavailableException extends MqttException {

	public MqttBrokerUnavailableException(String message) {
		super(message);
	}

	public MqttBrokerUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
