package com.ibm.micro.bridge.connection;

/**
 * A publication that an MQTT connection makes on its own: the will that the broker publishes when
 * the connection is lost, or the birth certificate published on each connect.
 */
public class AutoPublishSettings {

	private String topic;
	private String message;
	private int qos;
	private boolean retain;

	public AutoPublishSettings(String topic, String message, int qos, boolean retain) {
		this.topic = topic;
		this.message = message;
		this.qos = qos;
		this.retain = retain;
	}

	public String getTopic() {
		return topic;
	}

	public String getMessage() {
		return message;
	}

	public int getQos() {
		return qos;
	}

	public boolean getRetain() {
		return retain;
	}

	/**
	 * @return the settings as a log insert
	 */
	public String toString() {
		return "topic=" + topic + ", message=" + message + ", qos=" + qos + ", retain=" + retain;
	}
}
