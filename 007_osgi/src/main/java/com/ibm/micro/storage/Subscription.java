package com.ibm.micro.storage;

/**
 * The subscription of a client to a topic at a QoS, with the broker's 64-bit id.
 */
public class Subscription {

	public String client;
	public int QoS;
	public String topic;
	public long id;

	public Subscription(String clientId, int qos, String topic, long id) {
		this.client = clientId;
		this.QoS = qos;
		this.topic = topic;
		this.id = id;
	}
}
