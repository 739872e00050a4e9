/*
 * Stand-in for the MqttPubrel packet of the MQTT client API (com.ibm.mqtt), part of the MqttClient stub.
 */
package com.ibm.mqtt;

/**
 * An MQTT PUBREL packet: only its message id is carried.
 */
public class MqttPubrel extends MqttPacket {
}
