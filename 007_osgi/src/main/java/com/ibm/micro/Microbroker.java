package com.ibm.micro;

import com.ibm.micro.diagnostics.MbException;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.osgi.MicrobrokerManagementActivator;
import com.ibm.micro.mqisdp.persist.WMQTTPersistence;
import com.ibm.micro.persist.PubSubPersistence;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.PublicationPointer;
import com.ibm.micro.storage.PublicationRecipient;
import com.ibm.micro.storage.Subscription;
import com.ibm.micro.trace.types.TraceGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the broker engine, which is not part of this code: a plain MQTT
 * 3.1 and 3.1.1 server on the loopback address. It serves connect (with a will
 * published on an abnormal loss), publish at QoS 0, 1 and 2 in both directions,
 * subscribe and unsubscribe with the <code>+</code> and <code>#</code>
 * wildcards, retained publications, ping and disconnect. A session that is not
 * clean keeps its subscriptions while its client is away, and the publications
 * at QoS 1 and 2 that match them are queued for it and delivered when it
 * reconnects. Such a session keeps each delivery at QoS 1 or 2 until its client
 * acknowledges it (PUBACK, or PUBCOMP); what is unacknowledged when the client
 * goes is sent again, with DUP and the same message id, when it reconnects.
 * With a persistence, the broker keeps through it what it keeps across a
 * restart: the retained publications, the subscriptions of the sessions that
 * are not clean, the publications queued or delivered and unacknowledged for
 * them (with those clients as recipients, and the message id of a delivery as
 * an out mapping) and the wills of the connected clients; at start it rebuilds
 * the retained publications and those sessions from it.
 * <p>
 * It also serves the administration channel that a bridge opens on its broker:
 * "open channel" published on a <code>$SYS/</code> topic opens the channel
 * <code>&lt;that topic&gt;/channel</code>, whose name is pushed to the opening
 * client (its owner) on <code>$SYS/response</code>. On the channel, the owner's
 * <code>login</code> and <code>adminlogin</code> messages are answered with
 * "Logged in ...", what other clients publish goes to the owner alone, and what
 * the owner publishes goes to the channel's subscribers.
 * <p>
 * The broker's settings are read from
 * <code>&lt;dataDir&gt;/&lt;name&gt;/micro.cfg</code>: <code>Port</code> (1883
 * when absent) and <code>PersistenceInterface</code>, the persistence that the
 * broker initialises at start and shuts down at stop (none when absent).
 */
public class Microbroker {

	/** Set by the management bundle's activator when the broker runs in OSGi. */
	public static MicrobrokerManagementActivator OSGI_ACTIVATOR = null;
	public static final String CONFIG_FILE = "micro.cfg";
	public static final int DEFAULT_PORT = 1883;
	public static final String RDB_PERSISTENCE = "rdb.RDBPersistence";
	private static final String PERSISTENCE_SERVICE = "com.ibm.micro.persist.PubSubPersistence";

	private String name;
	private File brokerDir;
	private int port = DEFAULT_PORT;
	private ComponentLog log = null;
	private PubSubPersistence persistence = null;
	private ServerSocket server = null;

	private Thread acceptor = null;
	/** Open client connections, connected or not. */
	private Set<Connection> connections = new HashSet<Connection>();
	/** Sessions by client id; a clean session goes when its client does. */
	private Map<String, Session> sessions = new HashMap<String, Session>();
	/** Retained publications by topic. */
	private Map<String, Message> retained = new HashMap<String, Message>();
	/** Owners of the administration channels, by channel topic. */
	private Map<String, Connection> channels = new HashMap<String, Connection>();
	private int clientCount = 0;
	/** The last id given to a stored publication or subscription. */
	private long lastId = 0;

	/**
	 * @param name the broker's name, also its folder's name
	 * @param dataDir the folder that holds the broker's folder, or null for the working directory
	 */
	public Microbroker(String name, String dataDir) {
		this.name = name;
		this.brokerDir = getBrokerDir(dataDir, name);
	}

	/**
	 * With data directory "/opt/mb" and name "MB1" this gives "/opt/mb/MB1"; with no data
	 * directory, "MB1" in the working directory.
	 */
	public static File getBrokerDir(String dataDir, String name) {
		return dataDir == null ? new File(name) : new File(dataDir, name);
	}

	/**
	 * Reads the configuration file, initialises the persistence and starts to serve
	 * MQTT clients.
	 */
	public synchronized void start() throws MbException {
		log = new ComponentLog(ResourceBundle.getBundle("com.ibm.micro.management.mgrmsgs"), "Microbroker");
		BrokerProperties properties = new BrokerProperties(new File(brokerDir, CONFIG_FILE).getPath());
		String portSetting = properties.getProperty("Port");
		if (portSetting != null) {
			port = Integer.parseInt(portSetting.trim());
		}
		String persistenceInterface = properties.getProperty("PersistenceInterface");
		try {
			if (persistenceInterface != null && persistenceInterface.length() > 0) {
				if (persistenceInterface.equalsIgnoreCase(RDB_PERSISTENCE) && OSGI_ACTIVATOR != null) {
					persistence = (PubSubPersistence) OSGI_ACTIVATOR.getService(PERSISTENCE_SERVICE);
				} else {
					persistence = (PubSubPersistence) Class.forName("com.ibm.micro.persist." + persistenceInterface)
							.getDeclaredConstructor().newInstance();
				}
				persistence.initialise(properties, log, new TraceGroup().newTrace(name));
				restore();
			}
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (Exception e) {
			shutdownPersistence();
			throw new MbException("Broker " + name + " cannot start: " + e, e);
		}
		port = server.getLocalPort();
		acceptor = new Thread(this::accept, "Microbroker " + name);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Closes the clients (no will is published) and the server, and shuts the
	 * persistence down.
	 */
	public void stop() {
		List<Connection> open;
		synchronized (this) {
			try {
				if (server != null) {
					server.close();
				}
			} catch (IOException e) {
				// closed anyway
			}
			open = new ArrayList<Connection>(connections);
			sessions.clear();
		}
		for (Connection connection : open) {
			connection.will = null;
			connection.close();
		}
		// the port is free only once the acceptor has left its accept call
		try {
			if (acceptor != null) {
				acceptor.join(5000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shutdownPersistence();
	}

	/**
	 * @return the port the broker serves
	 */
	public int getPort() {
		return port;
	}

	private synchronized void shutdownPersistence() {
		if (persistence != null) {
			try {
				persistence.shutdown();
			} catch (Exception e) {
				log.error(15L, new Object[] { name, e }, e);
			}
			persistence = null;
		}
	}

	/**
	 * Rebuilds the retained publications, the sessions that are not clean and the
	 * publications queued for them from the persistence.
	 */
	private void restore() {
		for (Object stored : persistence.getSub()) {
			Subscription subscription = (Subscription) stored;
			durableSession(subscription.client).subscriptions.put(subscription.topic, Integer.valueOf(subscription.QoS));
			lastId = Math.max(lastId, subscription.id);
		}
		for (Object stored : persistence.getPub()) {
			Publication publication = persistence.getPub(((PublicationPointer) stored).getID());
			Message message = new Message(publication.topic, publication.msg, publication.QoS, publication.retain);
			message.id = publication.getID();
			lastId = Math.max(lastId, message.id);
			if (publication.retain) {
				retained.put(message.topic, message);
			}
			for (Enumeration e = publication.getRecipients(); e.hasMoreElements();) {
				PublicationRecipient recipient = (PublicationRecipient) e.nextElement();
				Session session = durableSession(recipient.clientID);
				int msgId = ((WMQTTPersistence) persistence).getOutMappingMsgId(recipient.clientID, message.id);
				if (msgId > 0) {
					session.unacked.put(Integer.valueOf(msgId), message.queued(recipient.QoS));
				} else {
					session.queued.add(message.queued(recipient.QoS));
				}
			}
		}
	}

	private Session durableSession(String clientId) {
		return sessions.computeIfAbsent(clientId, id -> new Session());
	}

	/**
	 * Clears the retain flag of a stored publication (no client id) or removes a
	 * recipient from it, then removes the publication once it is neither retained nor
	 * queued for a client.
	 */
	private void forget(long id, String clientId) {
		if (persistence == null || id == 0) {
			return;
		}
		if (clientId == null) {
			persistence.removePubRetain(id);
		} else {
			persistence.removePubRecipient(id, clientId);
		}
		Publication stored = persistence.getPub(id);
		if (stored != null && !stored.retain && !stored.getRecipients().hasMoreElements()) {
			persistence.removePub(id);
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Connection connection = new Connection(server.accept());
				synchronized (this) {
					if (server.isClosed()) {
						connection.close();
						break;
					}
					connections.add(connection);
				}
				Thread reader = new Thread(connection, "Microbroker " + name + " client");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				// the server was closed, or one client failed to connect
			}
		}
	}

	/**
	 * Stores or clears a retained publication and hands the publication to each
	 * connected client with a matching subscription, once, at the lower of the
	 * publication's QoS and the highest matching subscription's; at QoS 1 or 2 it is
	 * queued for each matching session that is not clean and whose client is away. A
	 * delivery at QoS 1 or 2 to a session that is not clean is kept until it is
	 * acknowledged. A retained, queued or kept publication is stored in the
	 * persistence, if there is one.
	 * @param clientId the client that published it
	 */
	void publish(Message message, String clientId) {
		List<Runnable> deliveries = new ArrayList<Runnable>();
		synchronized (this) {
			boolean keep = message.retain && message.payload.length > 0;
			if (message.retain) {
				Message replaced = keep ? retained.put(message.topic, message) : retained.remove(message.topic);
				if (replaced != null) {
					forget(replaced.id, null);
				}
			}
			Publication publication = new Publication(clientId, message.topic, message.payload, message.qos, keep);
			if (persistence != null) {
				message.id = ++lastId;
				publication.setID(message.id);
			}
			for (Map.Entry<String, Session> entry : sessions.entrySet()) {
				Session session = entry.getValue();
				int best = -1;
				for (Map.Entry<String, Integer> subscription : session.subscriptions.entrySet()) {
					if (matches(subscription.getKey(), message.topic)) {
						best = Math.max(best, subscription.getValue().intValue());
					}
				}
				int qos = Math.min(best, message.qos);
				Connection connection = session.connection;
				if (best >= 0 && connection != null && qos > 0 && !session.clean) {
					publication.addRecipient(entry.getKey(), qos);
					int msgId = connection.keep(message.queued(qos));
					deliveries.add(() -> connection.deliver(message, qos, false, msgId, false));
				} else if (best >= 0 && connection != null) {
					deliveries.add(() -> connection.deliver(message, qos, false));
				} else if (qos > 0 && !session.clean) {
					session.queued.add(message.queued(qos));
					publication.addRecipient(entry.getKey(), qos);
				}
			}
			if (persistence != null && (keep || publication.getRecipients().hasMoreElements())) {
				publication.enabled = true;
				persistence.putPub(publication);
			}
		}
		for (Runnable delivery : deliveries) {
			delivery.run();
		}
	}

	/**
	 * MQTT topic matching: <code>+</code> matches one level, a final <code>#</code> the
	 * parent level and any below it. A filter starting with a wildcard does not match a
	 * topic starting with <code>$</code>.
	 */
	static boolean matches(String filter, String topic) {
		if (topic.startsWith("$") && !filter.startsWith("$")) {
			return false;
		}
		String[] filterLevels = filter.split("/", -1);
		String[] topicLevels = topic.split("/", -1);
		for (int i = 0; i < filterLevels.length; i++) {
			if (filterLevels[i].equals("#")) {
				return true;
			}
			if (i >= topicLevels.length || !(filterLevels[i].equals("+") || filterLevels[i].equals(topicLevels[i]))) {
				return false;
			}
		}
		return filterLevels.length == topicLevels.length;
	}

	/** A publication, retained publication or will. */
	static class Message {
		String topic;
		byte[] payload;
		int qos;
		boolean retain;

		/** The id of the publication stored in the persistence, or 0. */
		long id;

		Message(String topic, byte[] payload, int qos, boolean retain) {
			this.topic = topic;
			this.payload = payload;
			this.qos = qos;
			this.retain = retain;
		}

		/** This publication as queued for a client, at the QoS of its delivery. */
		Message queued(int qos) {
			Message queued = new Message(topic, payload, qos, false);
			queued.id = id;
			return queued;
		}
	}

	/**
	 * A client's subscriptions (filter to QoS), its current connection, the
	 * publications queued while it is away and those delivered to it and not yet
	 * acknowledged, by message id.
	 */
	static class Session {
		Map<String, Integer> subscriptions = new LinkedHashMap<String, Integer>();
		List<Message> queued = new ArrayList<Message>();
		TreeMap<Integer, Message> unacked = new TreeMap<Integer, Message>();
		Connection connection;
		boolean clean;
	}

	/** One client's socket, read by its own thread. */
	class Connection implements Runnable {
		private Socket socket;
		private DataInputStream in;
		private OutputStream out;
		private Session session = null;
		private String clientId = null;
		/** Published when the connection is lost without a DISCONNECT. */
		volatile Message will = null;
		/** Ids of QoS 2 publications received and not yet released. */
		private Set<Integer> received = new HashSet<Integer>();
		private int nextId = 0;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		public void run() {
			try {
				socket.setSoTimeout(10000);
				int header = in.read();
				if (header == 0x10 && connect(new DataInputStream(new ByteArrayInputStream(readBody())))) {
					while ((header = in.read()) >= 0) {
						handle(header, readBody());
					}
				}
			} catch (IOException e) {
				// lost, timed out or closed
			} finally {
				close();
				lost();
			}
		}

		private byte[] readBody() throws IOException {
			int length = 0, multiplier = 1, b;
			do {
				b = in.readUnsignedByte();
				length += (b & 127) * multiplier;
				multiplier *= 128;
			} while ((b & 128) != 0);
			byte[] body = new byte[length];
			in.readFully(body);
			return body;
		}

		/**
		 * Handles CONNECT (MQTT 3.1 "MQIsdp" level 3, or 3.1.1 "MQTT" level 4).
		 * @return true when the client is connected
		 */
		private boolean connect(DataInputStream d) throws IOException {
			String protocol = readString(d);
			int level = d.readUnsignedByte();
			int flags = d.readUnsignedByte();
			int keepAlive = d.readUnsignedShort();
			if (!(protocol.equals("MQIsdp") && level == 3 || protocol.equals("MQTT") && level == 4)) {
				send(0x20, new byte[] { 0, 1 });
				return false;
			}
			clientId = readString(d);
			boolean clean = (flags & 0x02) != 0;
			if ((flags & 0x04) != 0) {
				String willTopic = readString(d);
				will = new Message(willTopic, readBytes(d), (flags >> 3) & 3, (flags & 0x20) != 0);
			}
			// A user name and password are accepted without a check
			if (clientId.length() == 0) {
				if (level == 3 || !clean) {
					send(0x20, new byte[] { 0, 2 });
					return false;
				}
				synchronized (Microbroker.this) {
					clientId = "auto-" + (++clientCount);
				}
			}
			Connection previous;
			boolean present;
			Map<Integer, Message> unacked;
			synchronized (Microbroker.this) {
				Session existing = sessions.get(clientId);
				previous = existing == null ? null : existing.connection;
				present = existing != null && !clean;
				if (existing != null && !existing.clean && clean) {
					// a clean session takes the client id: what was kept for it goes
					for (Message queued : existing.queued) {
						forget(queued.id, clientId);
					}
					for (Message delivered : existing.unacked.values()) {
						forget(delivered.id, clientId);
					}
					if (persistence != null) {
						persistence.removeSub(clientId);
						((WMQTTPersistence) persistence).removeOutMappings(clientId);
					}
				}
				session = present ? existing : new Session();
				session.clean = clean;
				session.connection = this;
				sessions.put(clientId, session);
				// new deliveries take the message ids after those not yet acknowledged
				nextId = session.unacked.isEmpty() ? 0 : session.unacked.lastKey().intValue();
				unacked = new TreeMap<Integer, Message>(session.unacked);
				if (will != null && persistence != null) {
					((WMQTTPersistence) persistence).MQIsdpPutWill(clientId, will.topic, will.payload, will.qos, will.retain);
				}
			}
			if (previous != null) {
				// the same client id connected again: the earlier connection is closed
				previous.will = null;
				previous.close();
			}
			socket.setSoTimeout(keepAlive * 1500);
			send(0x20, new byte[] { (byte) (present && level == 4 ? 1 : 0), 0 });
			synchronized (Microbroker.this) {
				for (Map.Entry<Integer, Message> delivered : unacked.entrySet()) {
					deliver(delivered.getValue(), delivered.getValue().qos, false, delivered.getKey().intValue(), true);
				}
				for (Message queued : session.queued) {
					deliver(queued, queued.qos, false, keep(queued), false);
				}
				session.queued.clear();
			}
			return true;
		}

		private void handle(int header, byte[] body) throws IOException {
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
			switch (header >> 4) {
			case 3: // PUBLISH
				int qos = (header >> 1) & 3;
				String topic = readString(d);
				int id = qos > 0 ? d.readUnsignedShort() : 0;
				byte[] payload = new byte[d.available()];
				d.readFully(payload);
				Message message = new Message(topic, payload, qos, (header & 1) != 0);
				if (qos == 2) {
					// a QoS 2 publication is passed on once, even when its client sends it again
					if (received.add(Integer.valueOf(id)) && !channel(message)) {
						publish(message, clientId);
					}
					send(0x50, idBytes(id));
				} else {
					if (!channel(message)) {
						publish(message, clientId);
					}
					if (qos == 1) {
						send(0x40, idBytes(id));
					}
				}
				break;
			case 5: // PUBREC: release the publication
				send(0x62, idBytes(d.readUnsignedShort()));
				break;
			case 6: // PUBREL
				int released = d.readUnsignedShort();
				received.remove(Integer.valueOf(released));
				send(0x70, idBytes(released));
				break;
			case 4: // PUBACK
			case 7: // PUBCOMP: the delivery is acknowledged
				int acknowledged = d.readUnsignedShort();
				synchronized (Microbroker.this) {
					Message delivered = session.unacked.remove(Integer.valueOf(acknowledged));
					if (delivered != null) {
						if (persistence != null) {
							((WMQTTPersistence) persistence).removeOutMapping(clientId, acknowledged);
						}
						forget(delivered.id, clientId);
					}
				}
				break;
			case 8: // SUBSCRIBE
				subscribe(d);
				break;
			case 10: // UNSUBSCRIBE
				int unsubscribeId = d.readUnsignedShort();
				synchronized (Microbroker.this) {
					while (d.available() > 0) {
						String filter = readString(d);
						session.subscriptions.remove(filter);
						if (!session.clean && persistence != null) {
							persistence.removeSub(clientId, filter);
						}
					}
				}
				send(0xB0, idBytes(unsubscribeId));
				break;
			case 12: // PINGREQ
				send(0xD0, new byte[0]);
				break;
			case 14: // DISCONNECT
				will = null;
				removeWill();
				close();
				break;
			default:
				throw new IOException("Unexpected packet " + header);
			}
		}

		/**
		 * Serves the administration channel (see the class comment).
		 * @return true when the publication went to the broker or to a channel's owner
		 * rather than to the subscribers
		 */
		private boolean channel(Message message) {
			if (!message.topic.startsWith("$SYS/")) {
				return false;
			}
			String text = new String(message.payload, StandardCharsets.UTF_8);
			if (text.equals("open channel")) {
				String channel = message.topic + "/channel";
				synchronized (Microbroker.this) {
					channels.put(channel, this);
				}
				deliver(new Message("$SYS/response", channel.getBytes(StandardCharsets.UTF_8), 0, false), 0, false);
				return true;
			}
			Connection owner;
			synchronized (Microbroker.this) {
				owner = channels.get(message.topic);
			}
			if (owner == null || owner == this && !(text.startsWith("login ") || text.equals("adminlogin"))) {
				return false;
			}
			if (owner == this) {
				deliver(new Message(message.topic, ("Logged in " + clientId).getBytes(StandardCharsets.UTF_8), 0, false), 0, false);
			} else {
				owner.deliver(message, message.qos, false);
			}
			return true;
		}

		/**
		 * Adds the subscriptions, acknowledges them with the QoS granted, then sends the
		 * retained publications that match.
		 */
		private void subscribe(DataInputStream d) throws IOException {
			int id = d.readUnsignedShort();
			ByteArrayOutputStream granted = new ByteArrayOutputStream();
			granted.write(id >> 8);
			granted.write(id);
			List<Message> matching = new ArrayList<Message>();
			List<Integer> qoss = new ArrayList<Integer>();
			synchronized (Microbroker.this) {
				while (d.available() > 0) {
					String filter = readString(d);
					int qos = Math.min(d.readUnsignedByte() & 3, 2);
					session.subscriptions.put(filter, Integer.valueOf(qos));
					if (!session.clean && persistence != null) {
						persistence.putSub(new Subscription(clientId, qos, filter, ++lastId));
					}
					granted.write(qos);
					for (Message message : retained.values()) {
						if (matches(filter, message.topic)) {
							matching.add(message);
							qoss.add(Integer.valueOf(Math.min(qos, message.qos)));
						}
					}
				}
			}
			send(0x90, granted.toByteArray());
			for (int i = 0; i < matching.size(); i++) {
				deliver(matching.get(i), qoss.get(i).intValue(), true);
			}
		}

		/**
		 * Sends a PUBLISH to this client, with a new message id at QoS 1 or 2.
		 */
		void deliver(Message message, int qos, boolean retain) {
			deliver(message, qos, retain, qos > 0 ? newId() : 0, false);
		}

		/**
		 * Sends a PUBLISH to this client with the message id given (used at QoS 1 or 2),
		 * and the DUP flag when it is sent again.
		 */
		void deliver(Message message, int qos, boolean retain, int msgId, boolean dup) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] topic = message.topic.getBytes(StandardCharsets.UTF_8);
			body.write(topic.length >> 8);
			body.write(topic.length);
			body.write(topic, 0, topic.length);
			if (qos > 0) {
				body.write(msgId >> 8);
				body.write(msgId);
			}
			body.write(message.payload, 0, message.payload.length);
			send(0x30 | (dup ? 8 : 0) | qos << 1 | (retain ? 1 : 0), body.toByteArray());
		}

		private synchronized int newId() {
			nextId = nextId % 65535 + 1;
			return nextId;
		}

		/**
		 * Keeps a delivery to this client's session, which is not clean, until it is
		 * acknowledged, with its message id as an out mapping in the persistence.
		 * Called under the broker's lock.
		 * @param delivered the publication at the QoS of its delivery
		 * @return the message id of the delivery
		 */
		private int keep(Message delivered) {
			int msgId = newId();
			session.unacked.put(Integer.valueOf(msgId), delivered);
			if (persistence != null) {
				((WMQTTPersistence) persistence).addOutMapping(clientId, msgId, delivered.id);
			}
			return msgId;
		}

		private synchronized void send(int header, byte[] body) {
			try {
				ByteArrayOutputStream packet = new ByteArrayOutputStream();
				packet.write(header);
				int length = body.length;
				do {
					int b = length % 128;
					length /= 128;
					packet.write(length > 0 ? b | 128 : b);
				} while (length > 0);
				packet.write(body, 0, body.length);
				out.write(packet.toByteArray());
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		private void removeWill() {
			synchronized (Microbroker.this) {
				if (persistence != null) {
					((WMQTTPersistence) persistence).MQIsdpRemoveWill(clientId);
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closed anyway
			}
		}

		/**
		 * Ends the connection: drops a clean session, then publishes the will unless the
		 * client disconnected or the broker stopped.
		 */
		private void lost() {
			synchronized (Microbroker.this) {
				connections.remove(this);
				channels.values().removeIf(owner -> owner == this);
				if (session != null && session.connection == this) {
					session.connection = null;
					if (session.clean) {
						sessions.remove(clientId);
					}
				}
			}
			Message lastWill = will;
			if (lastWill != null && session != null) {
				removeWill();
				publish(lastWill, clientId);
			}
		}
	}

	private static byte[] idBytes(int id) {
		return new byte[] { (byte) (id >> 8), (byte) id };
	}

	private static byte[] readBytes(DataInputStream d) throws IOException {
		byte[] bytes = new byte[d.readUnsignedShort()];
		d.readFully(bytes);
		return bytes;
	}

	private static String readString(DataInputStream d) throws IOException {
		return new String(readBytes(d), StandardCharsets.UTF_8);
	}
}
