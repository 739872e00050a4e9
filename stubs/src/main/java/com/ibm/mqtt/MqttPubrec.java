/*
 * Stand-in for the MqttPubrec packet of the MQTT client API (com.ibm.mqtt), part of the MqttClient stub.
 */
package com.ibm.mqtt;

/**
 * An MQTT PUBREC packet: only its message id is carried.
 */
public class MqttPubrec extends MqttPacket {
}
