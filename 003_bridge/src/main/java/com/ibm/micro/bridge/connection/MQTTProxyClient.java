/*
 * MqttClient subclass that intercepts inbound protocol packets. When a handler is registered,
 * PUBACK, PUBREC and PUBCOMP are turned into BridgeMessageImp objects for the response handler,
 * and PUBLISH and PUBREL for the message-arrived handler; with no handler, MqttClient's own
 * processing runs. Each message is built fresh with empty properties and the packet's message ID,
 * duplicate flag and QoS, and PUBLISH messages also get the topic and payload. A RuntimeException
 * from a handler is recorded through ffdc as 2052, naming the packet type, and then rethrown.
 * sendBridgePacket writes packets built elsewhere straight to the connection.
 */
package com.ibm.micro.bridge.connection;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.MessageArrivedHandler;
import com.ibm.micro.bridge.ResponseMessageHandler;
import com.ibm.mqtt.MqttBrokerUnavailableException;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;
import com.ibm.mqtt.MqttPacket;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttPuback;
import com.ibm.mqtt.MqttPubcomp;
import com.ibm.mqtt.MqttPublish;
import com.ibm.mqtt.MqttPubrec;
import com.ibm.mqtt.MqttPubrel;

import java.util.Properties;

public class MQTTProxyClient extends MqttClient {

	// MessageArrivedHandler class - to handle/process an MQTT message and hand off
	private MessageArrivedHandler messageArrivedHandler = null;
	
	// Internal handler for ACKS/REC/COMP
	private ResponseMessageHandler responseMessageHandler = null;

	/**
	 * Recorded only by the seven-argument connect below and used only in trace output; it stays
	 * null if the client connects through another overload.
	 */
	private String theClientId = null;

	public MQTTProxyClient(String brokerConnection) throws MqttException {
		super(brokerConnection);
	}

	/**
	 * Register a handler for arriving publications and releases
	 * @param theHandler
	 */
	protected void registerMessageArrivedHandler(MessageArrivedHandler theHandler) {
		// Optional: while this is null, PUBLISH and PUBREL packets get the default MqttClient
		// processing.
		messageArrivedHandler = theHandler;
	}
	
	/**
	 * Register an advanced MQTT handler to handle ACKS etc
	 * @param theHandler
	 */
	protected void registerResponseArrivedHandler(ResponseMessageHandler theHandler) {
		// Optional: while this is null, PUBACK, PUBREC and PUBCOMP packets get the default
		// MqttClient processing.
		responseMessageHandler = theHandler;
	}


	protected void sendBridgePacket(MqttPacket packet) throws MqttException {
		
		// writePacket sends the packet exactly as given, without the message-ID handling of the
		// publish API.
		writePacket(packet);
		
	}
	
	private String getClientId()
	{
		return this.theClientId;
	}
	
	
	public void connect(String clientid, boolean cleanstart, short keepalive, String willtopic, int willQoS,String willmsg, boolean willretain) throws MqttException, MqttPersistenceException,
				MqttBrokerUnavailableException, MqttNotConnectedException {
		
		this.theClientId = clientid;
		// Call the parent method
		super.connect(clientid, cleanstart, keepalive, willtopic, willQoS, willmsg, willretain);
	}
	
	/**
	 * When a handler is set, super.process is not called, so the handler replaces the library's
	 * handling of the acknowledgement rather than adding to it.
	 */
	public void process(MqttPuback puback) 
	{
		if (this.responseMessageHandler != null) 
		{
			try 
			{
				Bridge.getTrace().traceTwoArgs((byte) 1, this, (short) 205, getClientId(), new Integer(puback.getMsgId()));
				BridgeMessageImp bridgeMsg = generateBridgeMsg(puback);
				responseMessageHandler.acknowledgeArrived(bridgeMsg);
			}
			catch (RuntimeException re)
			{
				// The failure is recorded and then rethrown, so the client's receive path still
				// sees it.
				Bridge.getBridge().getLog().ffdc(2052L,new Object[] {"PUBACK", getConnection(), re.toString() }, re);
	    		throw re;
			}
		}
		else
		{
			super.process(puback);
		}
	}

	public void process(MqttPubrec pubrec) 
	{
		if (this.responseMessageHandler != null) 
		{
			try 
			{
				Bridge.getTrace().traceTwoArgs((byte) 1, this, (short) 206, getClientId(), new Integer(pubrec.getMsgId()));
				BridgeMessageImp bridgeMsg = generateBridgeMsg(pubrec);
				responseMessageHandler.receiveArrived(bridgeMsg);
			}
			catch (RuntimeException re)
			{
				Bridge.getBridge().getLog().ffdc(2052L,new Object[] {"PUBREC", getConnection(), re.toString() }, re);
	    		throw re;
			}
		}
		else
		{
			super.process(pubrec);
		}
	}

	public void process(MqttPubcomp pubcomp) 
	{
		if (this.responseMessageHandler != null) 
		{
			try 
			{
				Bridge.getTrace().traceTwoArgs((byte) 1, this, (short) 207, getClientId(), new Integer(pubcomp.getMsgId()));
				BridgeMessageImp bridgeMsg = generateBridgeMsg(pubcomp);
				responseMessageHandler.completeArrived(bridgeMsg);
			}
			catch (RuntimeException re)
			{
				Bridge.getBridge().getLog().ffdc(2052L,new Object[] {"PUBCOMP", getConnection(), re.toString() }, re);
	    		throw re;
			}
		}
		else
		{
			super.process(pubcomp);
		}
		
	}
	
	public void process(MqttPublish publish) 
	{
		if (this.messageArrivedHandler != null) 
		{
			try 
			{
				// Traces the client ID, message ID, duplicate flag and retain flag under code 208.
				Bridge.getTrace().traceFourArgs((byte) 1, this, (short) 208, getClientId(), new Integer(publish.getMsgId()), new Boolean(publish.isDup()), new Boolean(publish.isRetain()));

				BridgeMessageImp bridgeMsg = generateBridgeMsg(publish);
				// The topic becomes both the resource name and the source resource name of the
				// bridge message.
				bridgeMsg.setResourceName(publish.topicName);
				bridgeMsg.setSourceResourceName(publish.topicName);
				bridgeMsg.setMessageBody(publish.getPayload());
				messageArrivedHandler.messageArrived(bridgeMsg);
			}
			catch (RuntimeException re)
			{
				Bridge.getBridge().getLog().ffdc(2052L,new Object[] {"PUBLISH", getConnection(), re.toString() }, re);
	    		throw re;
			}
		}
		else
		{
			super.process(publish);
		}
	}
	
	/**
	 * In MQTT QoS 2, PUBREL completes an inbound publication, so it goes to the message-arrived
	 * handler rather than to the response handler.
	 */
	public void process(MqttPubrel pubrel) 
	{
		if (this.messageArrivedHandler != null) 
		{
			try 
			{
				Bridge.getTrace().traceThreeArgs((byte) 1, this, (short) 209, getClientId(), new Integer(pubrel.getMsgId()), new Boolean(pubrel.isDup()));
				BridgeMessageImp bridgeMsg = generateBridgeMsg(pubrel);
				messageArrivedHandler.releaseArrived(bridgeMsg);
			}
			catch (RuntimeException re)
			{
				Bridge.getBridge().getLog().ffdc(2052L,new Object[] {"PUBREL", getConnection(), re.toString() }, re);
	    		throw re;
			}
		}
		else
		{
			super.process(pubrel);
		}
	}
	
	/**
	 * Shared by all five process overrides. Each call creates a new Properties object, so no two
	 * messages share properties.
	 */
	private BridgeMessageImp generateBridgeMsg(MqttPacket packet)
	{
		BridgeMessageImp bridgeMsg = new BridgeMessageImp();
		bridgeMsg.setMessageProperties(new Properties());
		bridgeMsg.setMessageID(packet.getMsgId());
		bridgeMsg.setMessageDuplicate(packet.isDup());
		bridgeMsg.setMessageQoS(packet.getQos());
		return bridgeMsg;
	}
}
