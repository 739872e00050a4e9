/*
 * Stand-in for the MqttPubcomp packet of the MQTT client API (com.ibm.mqtt), part of the MqttClient stub.
 */
package com.ibm.mqtt;

/**
 * An MQTT PUBCOMP packet: only its message id is carried.
 */
public class MqttPubcomp extends MqttPacket {
}
