/*
 * Stand-in for the MqttPublish packet of the MQTT client API (com.ibm.mqtt), part of the MqttClient stub.
 */
package com.ibm.mqtt;

/**
 * An MQTT PUBLISH packet: topic and payload besides the header fields.
 */
public class MqttPublish extends MqttPacket {

	/** The topic the publication is sent to. */
	public String topicName;

	private byte[] payload;

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
}
