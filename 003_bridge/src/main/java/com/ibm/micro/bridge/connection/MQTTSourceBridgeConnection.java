/*
 * Builds MQTT acknowledgement packets for messages that arrive from the source broker, and manages
 * the source subscriptions. setSourceResourceProperties stores the per-topic property list and
 * must run before startListening or stopListening. Those two methods read that list to build the
 * topic and QoS arrays passed to the inherited subscribe and unsubscribe. Arrivals reach the
 * handler registered on the shared MQTT client, which answers with sendAcknowledgement (PUBACK),
 * sendReceive (PUBREC) or sendComplete (PUBCOMP), each echoing the message ID. Send failures
 * become BridgeException 2050, while subscription failures are only logged.
 */
package com.ibm.micro.bridge.connection;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.BridgeProperties;
import com.ibm.micro.bridge.MessageArrivedHandler;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPuback;
import com.ibm.mqtt.MqttPubcomp;
import com.ibm.mqtt.MqttPubrec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Sending/Receiving MQTT Messages
 *
 */
public class MQTTSourceBridgeConnection extends MQTTBridgeConnection implements SourceBridgeConnection{

	/**
	 * Holds one Properties per configured topic, in configuration order; index i here matches
	 * index i of the topic and QoS arrays built in startListening.
	 */
	private ArrayList resourcePropertiesList = null;
	/**
	 * Maps each topic's "name" property to its Properties; a repeated name keeps only the last
	 * entry.
	 */
	private Hashtable resourcePropertiesTable = null;
	
	

	/**
	 * Nothing happens
	 */
	public void sendComplete() {
		//nothing
	}

	/**
	 * Register the Listener with the MQTT client
	 */
	public void registerMessageArrivedHandler(MessageArrivedHandler msgHandler) {
		getMQTTClient().registerMessageArrivedHandler(msgHandler);
	}


	/**
	 * Sending a PUBACK to acknowledge the Arrival
	 *
	 */
	public void sendAcknowledgement(BridgeMessageImp bridgeMessage)
			throws BridgeException {
		MqttPuback puback = new MqttPuback();
		puback.setMsgId(bridgeMessage.getMessageID());
		// Acknowledgement packets carry no QoS, duplicate or retain flags, so only the copied
		// message ID ties them to the original publish.
		puback.setQos(0);
		puback.setDup(false);
		puback.setRetain(false);
		try {
			getMQTTClient().sendBridgePacket(puback);
		} catch (MqttException mqtte) {
			// The inserts are client ID, connection and the MQTT error text; initCause keeps the
			// original exception for the log.
			BridgeException be = new BridgeException(2050L, 
					new Object[]{getClientID(),getMQTTClient().getConnection(),mqtte.toString()});
			be.initCause(mqtte);
			throw be;
		}
		
	}

	/**
	 * Sending a PUBREC to acknowledge the Arrival
	 *
	 */
	public void sendReceive(BridgeMessageImp bridgeMessage) throws BridgeException {
		MqttPubrec pubrec = new MqttPubrec();
		pubrec.setMsgId(bridgeMessage.getMessageID());
		pubrec.setQos(0);
		pubrec.setDup(false);
		pubrec.setRetain(false);
		try {
			getMQTTClient().sendBridgePacket(pubrec);
		} catch (MqttException mqtte) {
			BridgeException be = new BridgeException(2050L, 
					new Object[]{getClientID(),getMQTTClient().getConnection(),mqtte.toString()});
			be.initCause(mqtte);
			throw be;
		}
	}
	
	/**
	 * Sending a PUBCOMP to complete the Arrival
	 *
	 */	
	public void sendComplete(BridgeMessageImp bridgeMessage) throws BridgeException {
		MqttPubcomp pubcomp = new MqttPubcomp();
		pubcomp.setMsgId(bridgeMessage.getMessageID());
		pubcomp.setQos(0);
		pubcomp.setDup(false);
		pubcomp.setRetain(false);
		try {
			getMQTTClient().sendBridgePacket(pubcomp);
		} catch (MqttException mqtte) {
			BridgeException be = new BridgeException(2050L, 
					new Object[]{getClientID(),getMQTTClient().getConnection(),mqtte.toString()});
			be.initCause(mqtte);
			throw be;
		}
		
	}
	
	/**
	 * Set the MQTT resource properties, indexed by topic name
	 */
	public void setSourceResourceProperties(ArrayList producerPropertiesList) throws BridgeException {
		// The list is stored before the loop runs, so a BridgeException from a missing name leaves
		// the list set and the table only partly filled.
		this.resourcePropertiesList = producerPropertiesList;
		this.resourcePropertiesTable = new Hashtable();
		
		for(int i=0;i<resourcePropertiesList.size();i++){
			Properties topicProperties = (Properties)resourcePropertiesList.get(i);
			
			String topicName = BridgeProperties.getProperty(getConnectionName(),topicProperties,"name");
			
			resourcePropertiesTable.put(topicName,topicProperties);
		}
		
	}

	/**
	 * Subscribes for the messages on arrival
	 *
	 */
	public void startListening() {
		
		// subscribe here
				
		String[] topics = new String[resourcePropertiesList.size()];
		int[] qos = new int[resourcePropertiesList.size()];
		
		for(int i=0;i<resourcePropertiesList.size();i++){
			Properties subProps = (Properties)resourcePropertiesList.get(i);
			try{
				String topic = BridgeProperties.getProperty(getConnectionName(), subProps, "name");
				topics[i]=topic;
			}
			catch(BridgeException be){
				
				// A topic without a name leaves a null slot in the array passed to subscribe.
				topics[i]=null;
			}
			
			try{
				// A missing qos defaults to "0". If the lookup throws, the error is logged and
				// qos[i] stays 0 from array initialisation. A non-numeric value throws
				// NumberFormatException out of this method.
				qos[i] = Integer.parseInt(BridgeProperties.getProperty(subProps,"qos","0"));
			}
			catch(BridgeException e){
				Bridge.getBridge().getLog().error(2214L, null);
			}
		
		}
		
		try {
			super.subscribe(topics,qos);
		} catch (MqttException mqe) {
			// Subscribe failures are logged rather than thrown, so startListening returns normally
			// either way.
			Bridge.getBridge().getLog().error(2048L, new Object[]{mqe.toString()});
		}
		
	}
	
	/**
	 * Unsubscribes from the configured topics
	 *
	 */
	public void stopListening() {
		// Topic names are rebuilt from the list in the same order as in startListening, with null
		// for an entry whose name lookup fails.
		String[] topics = new String[resourcePropertiesList.size()];
		for(int i=0;i<resourcePropertiesList.size();i++){
			Properties subProps = (Properties)resourcePropertiesList.get(i);
			try{
				String topic = BridgeProperties.getProperty(getConnectionName(), subProps, "name");
				topics[i]=topic;
			}
			catch(BridgeException be){
				topics[i]=null;
			}
		}
		
		try {
			super.unsubscribe(topics);
		} catch (MqttException mqe) {
			Bridge.getBridge().getLog().error(2049L, new Object[]{mqe.toString()});
		}
	}
	
	
}
