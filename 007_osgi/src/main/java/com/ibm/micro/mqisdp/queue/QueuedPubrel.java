package com.ibm.micro.mqisdp.queue;

import com.ibm.micro.BrokerProperties;

/**
 * A PUBREL that the broker has still to send to a client for an MQTT
 * message id (QoS 2 flow).
 */
public class QueuedPubrel {

	public String clientID;
	public int msgID;
	/** True once it has been sent, so the next send is a duplicate. */
	public boolean dup;

	private BrokerProperties brokerProperties;

	/**
	 * @param brokerProperties the settings of the broker that queues it
	 */
	public QueuedPubrel(BrokerProperties brokerProperties, String clientId, int msgId) {
		this.brokerProperties = brokerProperties;
		this.clientID = clientId;
		this.msgID = msgId;
	}
}
