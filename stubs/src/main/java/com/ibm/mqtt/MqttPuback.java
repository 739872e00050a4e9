/*
 * Stand-in for the MqttPuback packet of the MQTT client API (com.ibm.mqtt), part of the MqttClient stub.
 */
package com.ibm.mqtt;

/**
 * An MQTT PUBACK packet: only its message id is carried.
 */
public class MqttPuback extends MqttPacket {
}
