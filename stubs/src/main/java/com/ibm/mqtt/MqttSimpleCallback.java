/*
 * Stand-in for the MqttSimpleCallback of the MQTT client API (com.ibm.mqtt), part of the MqttClient stub.
 */
package com.ibm.mqtt;

/**
 * Receives the publications and the connection loss of an {@link MqttClient}.
 */
public interface MqttSimpleCallback {

	/** Called on a thread of its own when the connection to the broker breaks. */
	public void connectionLost() throws Exception;

	/** Called for each publication that arrives on a subscribed topic. */
	public void publishArrived(String topicName, byte[] payload, int qos, boolean retained) throws Exception;
}
