/*
 * Stand-in for the MqttPacket of the MQTT client API (com.ibm.mqtt), part of the MqttClient stub:
 * the fixed-header fields and message id of an MQTT packet.
 */
package com.ibm.mqtt;

/**
 * An MQTT packet as read from or written to the broker by {@link MqttClient}.
 */
public abstract class MqttPacket {

	private int msgId;
	private int qos;
	private boolean dup;
	private boolean retain;

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getQos() {
		return qos;
	}

	public void setQos(int qos) {
		this.qos = qos;
	}

	public boolean isDup() {
		return dup;
	}

	public void setDup(boolean dup) {
		this.dup = dup;
	}

	public boolean isRetain() {
		return retain;
	}

	public void setRetain(boolean retain) {
		this.retain = retain;
	}
}
