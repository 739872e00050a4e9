/*
 * Stand-in for the MqttClient of the MQTT client API (com.ibm.mqtt), written from the calls of the
 * bridge (MQTTBridgeConnection, MQTTProxyClient, AdminProcessor). It is an MQTT 3.1 client on a
 * TCP socket of its own, so that the message ids, QoS flows and acknowledgements that the bridge
 * writes with writePacket reach the broker unchanged (the client API of Eclipse Paho picks its own
 * ids and acknowledges by itself). Each packet is encoded and decoded by the wire classes of
 * Eclipse Paho 1.2.5, which the stubs bundle embeds privately. Only tcp://host:port connections
 * are supported; local:// (an in-JVM broker) is refused.
 */
package com.ibm.mqtt;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttConnack;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttConnect;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttDisconnect;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPubAck;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPubComp;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPubRec;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPubRel;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttSuback;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttSubscribe;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttUnsubAck;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttUnsubscribe;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

/**
 * An MQTT client connection to one broker. Every packet that arrives is handed to the matching
 * <code>process</code> method on the client's reader thread; subclasses may override those to
 * handle the packet flow themselves. A lost connection is reported to the callback on a new thread.
 */
public class MqttClient {

	private static final int CONNACK_TIMEOUT = 15000;

	private final String connection;
	private final String host;
	private final int port;

	private MqttSimpleCallback simpleHandler = null;
	private MqttAdvancedCallback advancedHandler = null;

	private Socket socket = null;
	private OutputStream out = null;
	private Timer pinger = null;
	private volatile boolean connected = false;
	private int connackCode = -1;
	private int lastMsgId = 0;
	/** Inbound QoS 2 publications held until their PUBREL, keyed by message id. */
	private final Hashtable heldPublications = new Hashtable();

	/**
	 * @param connection the broker, as tcp://host:port or local://name
	 * @throws MqttException when the connection string names no usable broker
	 */
	public MqttClient(String connection) throws MqttException {
		this.connection = connection;
		if (connection == null || !connection.startsWith("tcp://")) {
			throw new MqttException("Unsupported connection " + connection + ": only tcp://host:port is supported");
		}
		String address = connection.substring("tcp://".length());
		int colon = address.lastIndexOf(':');
		try {
			host = colon < 0 ? address : address.substring(0, colon);
			port = colon < 0 ? 1883 : Integer.parseInt(address.substring(colon + 1));
		} catch (NumberFormatException e) {
			throw new MqttException("Bad port in " + connection, e);
		}
	}

	public void registerSimpleHandler(MqttSimpleCallback handler) {
		simpleHandler = handler;
		advancedHandler = null;
	}

	public void registerAdvancedHandler(MqttAdvancedCallback handler) {
		simpleHandler = handler;
		advancedHandler = handler;
	}

	/** @return the connection string the client was made with */
	public String getConnection() {
		return connection;
	}

	public boolean isConnected() {
		return connected;
	}

	public void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException {
		connect(clientId, cleanStart, keepAlive, null, 0, null, false);
	}

	/**
	 * Opens the socket, sends CONNECT (with the will when a will topic is given) and waits for
	 * CONNACK.
	 */
	public void connect(String clientId, boolean cleanStart, short keepAlive, String willTopic, int willQoS,
			String willMessage, boolean willRetain) throws MqttException, MqttPersistenceException,
			MqttBrokerUnavailableException, MqttNotConnectedException {
		closeSocket();
		Socket newSocket = new Socket();
		try {
			newSocket.connect(new InetSocketAddress(host, port), CONNACK_TIMEOUT);
		} catch (IOException e) {
			throw new MqttBrokerUnavailableException("Broker " + connection + " unavailable: " + e, e);
		}
		MqttMessage will = null;
		if (willTopic != null) {
			will = new MqttMessage(willMessage == null ? new byte[0] : willMessage.getBytes());
			will.setQos(willQoS);
			will.setRetained(willRetain);
		}
		synchronized (this) {
			socket = newSocket;
			connackCode = -1;
			try {
				out = newSocket.getOutputStream();
				startReader(newSocket);
				send(new MqttConnect(clientId, 3, cleanStart, keepAlive, null, null, will, willTopic));
				long end = System.currentTimeMillis() + CONNACK_TIMEOUT;
				while (connackCode < 0 && socket == newSocket && System.currentTimeMillis() < end) {
					wait(Math.max(1, end - System.currentTimeMillis()));
				}
			} catch (IOException e) {
				closeSocket();
				throw new MqttBrokerUnavailableException("Broker " + connection + " unavailable: " + e, e);
			} catch (InterruptedException e) {
				// fall through to the check below
			}
			if (connackCode != 0) {
				int code = connackCode;
				closeSocket();
				throw new MqttBrokerUnavailableException(code < 0 ? "No CONNACK from " + connection
						: "Connection to " + connection + " refused, return code " + code);
			}
			connected = true;
		}
		if (keepAlive > 0) {
			pinger = new Timer("MQTT ping " + clientId, true);
			pinger.schedule(new TimerTask() {
				public void run() {
					try {
						send(new MqttPingReq());
					} catch (IOException e) {
						// the reader sees the broken socket
					}
				}
			}, keepAlive * 1000L, keepAlive * 1000L);
		}
	}

	/**
	 * Sends DISCONNECT and closes the connection. The callback is not told of a connection loss.
	 */
	public synchronized void disconnect() throws MqttPersistenceException {
		if (connected) {
			try {
				send(new MqttDisconnect());
			} catch (IOException e) {
				// closed below in any case
			}
		}
		closeSocket();
	}

	/** Closes the connection without a DISCONNECT and drops all held state. */
	public void terminate() {
		closeSocket();
		heldPublications.clear();
	}

	public int publish(String topic, byte[] payload, int qos, boolean retain) throws MqttException {
		MqttPublish publish = new MqttPublish();
		publish.topicName = topic;
		publish.setPayload(payload);
		publish.setQos(qos);
		publish.setRetain(retain);
		publish.setMsgId(qos > 0 ? nextMsgId() : 0);
		writePacket(publish);
		return publish.getMsgId();
	}

	public int subscribe(String[] topics, int[] qos) throws MqttException {
		int msgId = nextMsgId();
		MqttSubscribe subscribe = new MqttSubscribe(topics, qos);
		subscribe.setMessageId(msgId);
		sendChecked(subscribe);
		return msgId;
	}

	public int unsubscribe(String[] topics) throws MqttException {
		int msgId = nextMsgId();
		MqttUnsubscribe unsubscribe = new MqttUnsubscribe(topics);
		unsubscribe.setMessageId(msgId);
		sendChecked(unsubscribe);
		return msgId;
	}

	/**
	 * Writes a packet as it is, with its own message id and flags.
	 */
	protected void writePacket(MqttPacket packet) throws MqttException {
		MqttWireMessage wire;
		byte[] id = new byte[] { (byte) (packet.getMsgId() >> 8), (byte) packet.getMsgId() };
		try {
			if (packet instanceof MqttPublish) {
				MqttPublish publish = (MqttPublish) packet;
				MqttMessage message = new MqttMessage(publish.getPayload() == null ? new byte[0] : publish.getPayload());
				message.setQos(publish.getQos());
				message.setRetained(publish.isRetain());
				org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish wirePublish =
						new org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish(publish.topicName, message);
				wirePublish.setMessageId(publish.getMsgId());
				wirePublish.setDuplicate(publish.isDup());
				wire = wirePublish;
			} else if (packet instanceof MqttPuback) {
				wire = new MqttPubAck(packet.getMsgId());
			} else if (packet instanceof MqttPubrec) {
				wire = new MqttPubRec((byte) 0, id);
			} else if (packet instanceof MqttPubrel) {
				wire = new MqttPubRel((byte) 0, id);
				wire.setDuplicate(packet.isDup());
			} else if (packet instanceof MqttPubcomp) {
				wire = new MqttPubComp(packet.getMsgId());
			} else {
				throw new MqttException("Unknown packet " + packet.getClass().getName());
			}
		} catch (IOException e) {
			throw new MqttException("Cannot encode packet: " + e, e);
		} catch (IllegalArgumentException e) {
			throw new MqttException("Cannot encode packet: " + e, e);
		}
		sendChecked(wire);
	}

	/** Default handling: the publication with this id is delivered. */
	public void process(MqttPuback puback) {
		if (advancedHandler != null) {
			advancedHandler.published(puback.getMsgId());
		}
	}

	/** Default handling: answers with PUBREL. */
	public void process(MqttPubrec pubrec) {
		MqttPubrel pubrel = new MqttPubrel();
		pubrel.setMsgId(pubrec.getMsgId());
		pubrel.setQos(1);
		try {
			writePacket(pubrel);
		} catch (MqttException e) {
			// the connection is lost; the broker resends the publication state on reconnection
		}
	}

	/** Default handling: the QoS 2 publication with this id is delivered. */
	public void process(MqttPubcomp pubcomp) {
		if (advancedHandler != null) {
			advancedHandler.published(pubcomp.getMsgId());
		}
	}

	/**
	 * Default handling: QoS 0 and 1 publications go to the callback (QoS 1 then acknowledged);
	 * QoS 2 ones are held and answered with PUBREC.
	 */
	public void process(MqttPublish publish) {
		MqttPacket reply;
		if (publish.getQos() == 2) {
			heldPublications.put(new Integer(publish.getMsgId()), publish);
			reply = new MqttPubrec();
		} else {
			deliver(publish);
			if (publish.getQos() == 0) {
				return;
			}
			reply = new MqttPuback();
		}
		reply.setMsgId(publish.getMsgId());
		try {
			writePacket(reply);
		} catch (MqttException e) {
			// the connection is lost; the broker sends it again
		}
	}

	/** Default handling: delivers the held QoS 2 publication and answers with PUBCOMP. */
	public void process(MqttPubrel pubrel) {
		MqttPublish publish = (MqttPublish) heldPublications.remove(new Integer(pubrel.getMsgId()));
		if (publish != null) {
			deliver(publish);
		}
		MqttPubcomp pubcomp = new MqttPubcomp();
		pubcomp.setMsgId(pubrel.getMsgId());
		try {
			writePacket(pubcomp);
		} catch (MqttException e) {
			// the connection is lost; the broker sends the PUBREL again
		}
	}

	private void deliver(MqttPublish publish) {
		if (simpleHandler != null) {
			try {
				simpleHandler.publishArrived(publish.topicName, publish.getPayload(), publish.getQos(), publish.isRetain());
			} catch (Exception e) {
				// a failing callback does not stop the client
			}
		}
	}

	private synchronized int nextMsgId() {
		lastMsgId = lastMsgId % 65535 + 1;
		return lastMsgId;
	}

	private void sendChecked(MqttWireMessage wire) throws MqttException {
		if (!connected) {
			throw new MqttNotConnectedException("Not connected to " + connection);
		}
		try {
			send(wire);
		} catch (IOException e) {
			throw new MqttNotConnectedException("Write to " + connection + " failed: " + e, e);
		}
	}

	private synchronized void send(MqttWireMessage wire) throws IOException {
		if (out == null) {
			throw new IOException("Not connected");
		}
		try {
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			packet.write(wire.getHeader());
			packet.write(wire.getPayload());
			out.write(packet.toByteArray());
			out.flush();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new IOException("Cannot encode " + wire.getClass().getSimpleName() + ": " + e, e);
		}
	}

	private synchronized void closeSocket() {
		connected = false;
		if (pinger != null) {
			pinger.cancel();
			pinger = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
		socket = null;
		out = null;
		notifyAll();
	}

	private void startReader(final Socket readSocket) throws IOException {
		final DataInputStream in = new DataInputStream(readSocket.getInputStream());
		Thread reader = new Thread("MQTT reader " + connection) {
			public void run() {
				try {
					while (true) {
						MqttWireMessage wire = readPacket(in);
						try {
							received(wire);
						} catch (RuntimeException e) {
							// a failing handler does not stop the reader
						}
					}
				} catch (IOException e) {
					// the socket is closed or broken
				} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
					// a packet the codec cannot read: drop the connection
				}
				boolean lost;
				synchronized (MqttClient.this) {
					lost = connected && socket == readSocket;
					if (socket == readSocket) {
						closeSocket();
					}
				}
				if (lost && simpleHandler != null) {
					final MqttSimpleCallback handler = simpleHandler;
					new Thread("MQTT connection lost " + connection) {
						public void run() {
							try {
								handler.connectionLost();
							} catch (Exception e) {
								// nothing more to tell
							}
						}
					}.start();
				}
			}
		};
		reader.start();
	}

	private static MqttWireMessage readPacket(DataInputStream in) throws IOException, org.eclipse.paho.client.mqttv3.MqttException {
		int first = in.readUnsignedByte();
		int length = MqttWireMessage.readMBI(in).getValue();
		byte[] lengthBytes = MqttWireMessage.encodeMBI(length);
		byte[] packet = new byte[1 + lengthBytes.length + length];
		packet[0] = (byte) first;
		System.arraycopy(lengthBytes, 0, packet, 1, lengthBytes.length);
		in.readFully(packet, 1 + lengthBytes.length, length);
		return MqttWireMessage.createWireMessage(packet);
	}

	/** Turns an arriving wire packet into this API's packet and hands it to its process method. */
	private void received(MqttWireMessage wire) {
		if (wire instanceof MqttConnack) {
			synchronized (this) {
				connackCode = ((MqttConnack) wire).getReturnCode();
				notifyAll();
			}
		} else if (wire instanceof org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish) {
			org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish wirePublish =
					(org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish) wire;
			MqttMessage message = wirePublish.getMessage();
			MqttPublish publish = new MqttPublish();
			publish.topicName = wirePublish.getTopicName();
			publish.setPayload(message.getPayload());
			publish.setQos(message.getQos());
			publish.setRetain(message.isRetained());
			publish.setDup(message.isDuplicate());
			publish.setMsgId(wirePublish.getMessageId());
			process(publish);
		} else if (wire instanceof MqttPubAck) {
			process((MqttPuback) ack(new MqttPuback(), wire, 0));
		} else if (wire instanceof MqttPubRec) {
			process((MqttPubrec) ack(new MqttPubrec(), wire, 0));
		} else if (wire instanceof MqttPubRel) {
			process((MqttPubrel) ack(new MqttPubrel(), wire, 1));
		} else if (wire instanceof MqttPubComp) {
			process((MqttPubcomp) ack(new MqttPubcomp(), wire, 0));
		} else if (wire instanceof MqttSuback) {
			int[] granted = ((MqttSuback) wire).getGrantedQos();
			byte[] grantedQoS = new byte[granted.length];
			for (int i = 0; i < granted.length; i++) {
				grantedQoS[i] = (byte) granted[i];
			}
			if (advancedHandler != null) {
				advancedHandler.subscribed(wire.getMessageId(), grantedQoS);
			}
		} else if (wire instanceof MqttUnsubAck) {
			if (advancedHandler != null) {
				advancedHandler.unsubscribed(wire.getMessageId());
			}
		}
		// PINGRESP needs nothing
	}

	private static MqttPacket ack(MqttPacket packet, MqttWireMessage wire, int qos) {
		packet.setMsgId(wire.getMessageId());
		packet.setQos(qos);
		return packet;
	}
}
