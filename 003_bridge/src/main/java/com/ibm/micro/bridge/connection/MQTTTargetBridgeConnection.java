/*
 * Forwards bridge messages to the target MQTT broker as PUBLISH packets and sends PUBREL for the
 * QoS 2 handshake, both through the inherited MQTT client. Responses from the broker go to the
 * ResponseMessageHandler registered on that client. Send failures are wrapped as BridgeException
 * 2050, with the original MqttException as the cause.
 */
package com.ibm.micro.bridge.connection;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.ResponseMessageHandler;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPublish;
import com.ibm.mqtt.MqttPubrel;

/**
 * Communicating with MQTT clients
 * 
 */
public class MQTTTargetBridgeConnection extends MQTTBridgeConnection
		implements TargetBridgeConnection {

	
	/**
	 * Register the response listener with the MQTT client
	 */
	public void registerMessageArrivedHandler(ResponseMessageHandler msgHandler) {
		getMQTTClient().registerResponseArrivedHandler(msgHandler);
	}

	/**
	 * Publishes a Message
	 */
	public void sendMessage(BridgeMessageImp bridgeMessage) throws BridgeException {
		MqttPublish publish = new MqttPublish();
		// Every header field comes from the bridge message unchanged, and the resource name
		// becomes the MQTT topic.
		publish.setMsgId(bridgeMessage.getMessageID());
		publish.setQos(bridgeMessage.getMessageQoS());
		publish.topicName = bridgeMessage.getResourceName();
		publish.setPayload(bridgeMessage.getMessageBody());
		publish.setDup(bridgeMessage.isDuplicate());
		publish.setRetain(bridgeMessage.isRetained());
		
		try {
			getMQTTClient().sendBridgePacket(publish);
		} catch (MqttException mqtte) {
			BridgeException be = new BridgeException(2050L, 
					new Object[]{getClientID(),getMQTTClient().getConnection(),mqtte.toString()});
			be.initCause(mqtte);
			throw be;
		}
		
	
	}

	
	/**
	 * Sends a PUBREL on receipt of a PUBREC
	 * @throws BridgeException 
	 * 
	 *
	 */
	public void sendRelease(BridgeMessageImp bridgeMessage) throws BridgeException {
		MqttPubrel pubrel = new MqttPubrel();
		pubrel.setMsgId(bridgeMessage.getMessageID());
		// MQTT fixes the QoS bits of a PUBREL at 1, unlike the QoS 0 used for the source-side
		// acknowledgements; the duplicate flag follows the bridge message.
		pubrel.setQos(1);
		pubrel.setDup(bridgeMessage.isDuplicate());
		pubrel.setRetain(false);
	
		try {
			getMQTTClient().sendBridgePacket(pubrel);
		} catch (MqttException mqtte) {
			BridgeException be = new BridgeException(2050L, 
					new Object[]{getClientID(),getMQTTClient().getConnection(),mqtte.toString()});
			be.initCause(mqtte);
			throw be;
		}
		
	}

	

	
}
