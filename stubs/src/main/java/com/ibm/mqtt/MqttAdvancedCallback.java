/*
 * Stand-in for the MqttAdvancedCallback of the MQTT client API (com.ibm.mqtt), part of the MqttClient stub.
 */
package com.ibm.mqtt;

/**
 * Adds the acknowledgements of publish, subscribe and unsubscribe to {@link MqttSimpleCallback}.
 */
public interface MqttAdvancedCallback extends MqttSimpleCallback {

	/** The publication with this message id has been delivered (PUBACK or PUBCOMP). */
	public void published(int msgId);

	/** The subscription with this message id has been acknowledged with the granted QoS. */
	public void subscribed(int msgId, byte[] grantedQoS);

	/** The unsubscription with this message id has been acknowledged. */
	public void unsubscribed(int msgId);
}
