package com.ibm.micro.bridge.connection.jms;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.BridgeProperties;
import com.ibm.micro.bridge.PairedConnectionHandler;
import com.ibm.micro.bridge.connection.BridgeConnection;
import com.ibm.mq.jms.MQConnectionFactory;
import com.ibm.mq.jms.MQQueueConnectionFactory;

import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Abstract base for a JMS connection to an MQ queue manager. It owns one JMS connection, a
 * non-transacted and a transacted session, and the sync queue named from the route. It listens for
 * asynchronous errors, and when the queue manager is lost it starts a reconnection thread that
 * also drives the paired handler. A null connection field doubles as the "reconnecting" flag.
 */
public abstract class JMSBridgeConnection implements BridgeConnection,
		PairedConnectionHandler, ExceptionListener {

	// A handler for paired JMSBridgeConnections to notify them of a connection
	// loss
	protected PairedConnectionHandler pairedConnectionHandler = null;

	// The JMS connection
	protected Connection connection = null;

	// The JMS connection factory used to create the connection
	protected ConnectionFactory connectionFactory = null;

	// The session used for all non-transacted message handling
	protected Session nonTransactedSession = null;

	// The session used for all message handling where transactions are
	// required
	protected Session transactedSession = null;

	// The JMS messsage producer used to send messages to the sync queue.
	protected MessageProducer syncQProducer = null;

	// The JMS message consumer used to read (peek) messages from the sync
	// queue.
	protected QueueBrowser syncQBrowser = null;

	// The name of the connection
	protected String name = null;

	// The prefix of the sync destination name
	protected String SYNC_DEST_NAME_PREFIX = "fmb.sync.";

	// The name of the sync queue
	protected String syncQName = null;

	// The message selector prefix used when retrieiving messages from the sync
	// queue
	protected String syncQSelectorPrefix = null;

	// The properties associated with this connection
	protected Properties connectionProperties = null;

	/**
	 * Raw "name" property, which can be null, unlike name with its "Unknown JMSConnection"
	 * default. Used only in error and log messages.
	 */
	private String connectionName = null;

	public static final String PROPERTY_QUEUE_MANAGER = "queueManager";
	public static final String PROPERTY_BINDING = "local";
	public static final String PROPERTY_CHANNEL = "channel";
	public static final String PROPERTY_ROUTE = "route";

	/**
	 * Initialise the JMS connection
	 * 
	 * @see com.ibm.micro.bridge.connection.BridgeConnection#initialise(java.util.Properties)
	 */
	public void initialise(Properties theConnectionProperties)
			throws BridgeException {
		// connectionName must be set before the factory is built, because the host and port
		// lookups pass it to BridgeProperties.
		connectionProperties = theConnectionProperties;
		connectionName = connectionProperties.getProperty("name");
		name = BridgeProperties.getProperty(connectionProperties, "name",
				"Unknown JMSConnection");

		// Example: route.name "r1" gives the sync queue "fmb.sync.r1"; without route.name it is
		// "fmb.sync.DEFAULT".
		syncQName = new StringBuffer().append(SYNC_DEST_NAME_PREFIX).append(
				BridgeProperties.getProperty(connectionProperties,
						"route.name", "DEFAULT")).toString();

		// Combined with a msgID in getFromSynQ, e.g. "msgID = 42", to select one sync queue
		// message by its integer msgID property.
		syncQSelectorPrefix = "msgID = ";

		try {
			// Only the factory is built here; nothing talks to the queue manager until connect().
			connectionFactory = initialiseMQJMSConnectionFactory(connectionProperties);
		} catch (JMSException e) {
			BridgeException be = new BridgeException(3004L,
					new Object[] { getConnectionName() });
			be.initCause(e);
			throw be;
		}
	}

	/**
	 * @return the name passed as part of this connections Properties at
	 *         instantiation
	 */
	protected String getConnectionName() {
		return connectionName;
	}

	/**
	 * Create and configure the MQ JMS connection factory
	 * 
	 * @param connectionProperties
	 * @return the configured connection factory
	 * @throws JMSException
	 * @throws BridgeException
	 */
	private ConnectionFactory initialiseMQJMSConnectionFactory(
			Properties connectionProperties) throws JMSException,
			BridgeException {
		MQQueueConnectionFactory mqConnectionFactory = new MQQueueConnectionFactory();
		// Any value other than "true" (ignoring case), including an absent one, selects client
		// transport.
		boolean useBinding = Boolean
				.valueOf(BridgeProperties.getProperty(connectionProperties,
						PROPERTY_BINDING, "false"));
		if (useBinding)
			// bindings (local) transport
			mqConnectionFactory.setTransportType(0);
		else {
			// client transport
			mqConnectionFactory.setTransportType(1);

			// determine the queue manager information
			String hostName = BridgeProperties.getProperty(connectionName,
					connectionProperties, "host");
			// Host and port are read only for client transport. A non-numeric port makes parseInt
			// throw NumberFormatException, which initialise does not catch.
			int port = Integer.parseInt(BridgeProperties.getProperty(
					connectionName, connectionProperties, "port"));

			mqConnectionFactory.setHostName(hostName);
			mqConnectionFactory.setPort(port);
		}

		// Queue manager and channel are set for both transports.
		String qmName = BridgeProperties.getProperty(connectionProperties,
				PROPERTY_QUEUE_MANAGER, "");
		String channelName = BridgeProperties.getProperty(connectionProperties,
				PROPERTY_CHANNEL, "SYSTEM.DEF.SVRCONN");
		mqConnectionFactory.setQueueManager(qmName);
		mqConnectionFactory.setChannel(channelName);
		return mqConnectionFactory;
	}

	/**
	 * @see com.ibm.micro.bridge.connection.BridgeConnection#connect()
	 */
	public void connect() throws BridgeException {
		try {
			// On failure generateMQConnectionError always throws, so the setup below never runs
			// without a connection.
			this.connection = connectToMQ();
		} catch (JMSException exception) {
			generateMQConnectionError(exception);
		}

		// Order matters: sessions first, then the destinations built on them, then the producer
		// and browser that use syncQDestination. start() comes last so delivery begins only after
		// everything exists.
		try {
			connection.setExceptionListener(this);
			createSessions();
			createSyncQDestination();
			createTransactedSyncQDestination();
			createSyncQProducer();
			createSyncQBrowser();
			connection.start();
		} catch (InvalidDestinationException ide) {
			// A missing sync queue is reported apart from other setup failures. Both reports name
			// the sync queue and the queue manager.
			BridgeException be = new BridgeException(3003L,
					new Object[] {
							syncQName,
							BridgeProperties.getProperty(connectionProperties,
									"queueManager", "") });
			be.initCause(ide);
			closeQuietly(connection);
			throw be;
		} catch (JMSException e) {
			BridgeException be = new BridgeException(3007L,
					new Object[] {
							syncQName,
							BridgeProperties.getProperty(connectionProperties,
									"queueManager", "") });
			be.initCause(e);
			closeQuietly(connection);
			throw be;
		}
	}

	/**
	 * Closes a connection, with its sessions, after a failure; a close error is dropped.
	 */
	protected static void closeQuietly(Connection toClose) {
		try {
			toClose.close();
		} catch (JMSException e) {
		}
	}

	/**
	 * Generate an MQ connection error. A BridgeException describing the
	 * connection factory settings (client or bindings) is created and thrown,
	 * with the JMSException as its cause.
	 * 
	 * @param exception
	 *            the JMSException that caused the connection failure
	 * 
	 * @throws BridgeException
	 *             the BridgeException encapsulating the JMSException
	 */
	private void generateMQConnectionError(JMSException exception)
			throws BridgeException {
		// Settings are read back from the factory, so the message shows what was actually used.
		// The cast holds because initialise always stores an MQQueueConnectionFactory.
		BridgeException be = null;
		// MQConnectionFactory instance
		MQConnectionFactory mqFactory = (MQConnectionFactory) this.connectionFactory;

		boolean useBinding = Boolean
				.valueOf(BridgeProperties.getProperty(connectionProperties,
						PROPERTY_BINDING, "false"));

		// Client failures report host, port, queue manager and channel; bindings failures report
		// only queue manager and channel.
		if (useBinding == false) {
			// Generate the error message
			be = new BridgeException(3001L,
					new Object[] { mqFactory.getHostName(),
							new Integer(mqFactory.getPort()),
							mqFactory.getQueueManager(),
							mqFactory.getChannel() });
		} else
			be = new BridgeException(3002L,
					new Object[] { mqFactory.getQueueManager(),
							mqFactory.getChannel() });
		be.initCause(exception);

		// Throw the exception
		throw be;
	}

	/**
	 * A queue connection is required because createSessions casts it to QueueConnection.
	 */
	private Connection connectToMQ() throws JMSException {
		return ((MQQueueConnectionFactory)this.connectionFactory)
				.createQueueConnection();
	}

	/**
	 * Create the sync queue browser used to get messages from the sync queue
	 * 
	 * @throws JMSException
	 */
	private void createSyncQBrowser() throws JMSException {
		// Browses on the non-transacted session, so peeking never joins a transaction.
		if (nonTransactedSession != null && syncQName != null) {
			syncQBrowser = nonTransactedSession
					.createBrowser((Queue) this.syncQDestination);
		}
	}

	/**
	 * Created on the non-transacted session. It stays null until connect() gets that far, and
	 * getFromSynQ refuses to run while it is null.
	 */
	protected Destination syncQDestination = null;

	/**
	 * Create an object that encapsulates the sync queue that will have
	 * messages put to it
	 * 
	 * @throws JMSException
	 */
	private void createSyncQDestination() throws JMSException {
		if (nonTransactedSession != null && syncQName != null) {
			syncQDestination = nonTransactedSession.createQueue(syncQName);
		}
	}

	/**
	 * Same queue as syncQDestination, but bound to transactedSession so its operations commit or
	 * roll back with that session.
	 */
	protected Destination transactedSyncQDestination = null;

	/**
	 * Create a transacted object that encapsulates the sync queue that will
	 * have messages put to it
	 * 
	 * @throws JMSException
	 */
	private void createTransactedSyncQDestination() throws JMSException {
		if (transactedSession != null && syncQName != null) {
			transactedSyncQDestination = transactedSession.createQueue(syncQName);
		}
	}

	/**
	 * Create the producer object used to put messages onto the sync queue
	 * 
	 * @throws JMSException
	 */
	private void createSyncQProducer() throws JMSException {
		createMQSyncQProducer();
	}

	/**
	 * Create the producer object used to put messages onto the sync queue
	 * 
	 * @throws JMSException
	 */
	private void createMQSyncQProducer() throws JMSException {
		// Both operands are plain null checks, so the non-short-circuit & gives the same result as
		// &&.
		if ((this.nonTransactedSession != null)
				& (this.syncQDestination != null)) {
			QueueSession queueSession = (QueueSession) this.nonTransactedSession;
			Queue queue = (Queue) this.syncQDestination;
			syncQProducer = queueSession.createSender(queue);
		}
	}

	/**
	 * Create a message to put on the sync queue with the same properties as the
	 * JMS bridge message
	 * 
	 * @param session
	 *            the session to create the sync message from
	 * @param jmsBridgeMsg
	 *            The JMS bridge message
	 * @return the JMS message to be put to the sync queue
	 * @throws JMSException
	 *             if an error occurs creating the message
	 */
	protected Message createMessageForSyncQ(Session session,
			JMSBridgeMessage jmsBridgeMsg) throws JMSException {
		Message jmsMessage;

		// Falls back to bytes if the lookup throws. getJMSType itself also returns bytes when the
		// property is unset.
		String jmsType = JMSBridgeMessage.DEFAULT_JMS_TYPE;
		try {
			jmsType = jmsBridgeMsg.getJMSType();
		} catch (BridgeException e) {
			// jmsType is not in the property map, therefore use the default.
		}
		// Only the text type, ignoring case, yields a TextMessage, and its body is decoded with
		// the platform default charset. Every other value yields a BytesMessage.
		if (jmsType.equalsIgnoreCase(JMSBridgeMessage.MQJMS_TEXT)) {
			jmsMessage = session.createTextMessage();
			((TextMessage) jmsMessage).setText(new String(jmsBridgeMsg
					.getMessageBody()));
		} else {
			BytesMessage bytesMessage = session.createBytesMessage();
			bytesMessage.writeBytes(jmsBridgeMsg.getMessageBody());
			jmsMessage = bytesMessage;
		}

		try {
			jmsMessage.setIntProperty("msgID", jmsBridgeMsg.getMessageID());
			jmsMessage.setIntProperty("qos", jmsBridgeMsg.getBridgeMessage()
					.getMessageQoS());
			jmsMessage.setStringProperty(JMSBridgeMessage.MQJMS_SOURCE_Q,
					jmsBridgeMsg.getSourceQueue());
			jmsMessage.setJMSType(jmsType);

			// "msgsent" is copied only if present: "true" (any case) gives true, any other value
			// gives false.
			if (jmsBridgeMsg.getMessageProperties().containsKey("msgsent")) {
				Boolean phase2 = Boolean.valueOf(jmsBridgeMsg
						.getMessageProperties().getProperty("msgsent"));
				jmsMessage.setBooleanProperty("msgsent", phase2);
			}
		} catch (BridgeException ex) {
			// A property read failure is logged, not thrown. The message is returned with whatever
			// properties were set before the failure.
			Bridge.getBridge().getLog().error(3414L, null, ex);
		}

		return jmsMessage;
	}

	/**
	 * For the transacted session the acknowledge mode is ignored by JMS, and commit or rollback
	 * governs. With a null connection the sessions are left unchanged.
	 */
	protected void createSessions() throws JMSException {

		if (connection != null) {
			// Create the session used for non-transacted message handling
			nonTransactedSession = ((QueueConnection) connection)
					.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

			// Create the session used for transacted message handling
			transactedSession = ((QueueConnection) connection)
					.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
		}
	}

	/**
	 * @see com.ibm.micro.bridge.connection.BridgeConnection#disconnect()
	 */
	public void disconnect() throws BridgeException {
		// If a connection to the JMS server exists
		if (connection != null) {
			// Sessions close before the connection stops. The first JMSException skips the
			// remaining steps, but the connection is still closed. The fields are not cleared, so
			// isReconnecting stays false afterwards.
			try {
				// Close the sessions
				if (transactedSession != null)
					transactedSession.close();
				if (nonTransactedSession != null)
					nonTransactedSession.close();

				// Stop and close the connection
				connection.stop();
				connection.close();
			} catch (JMSException e) {
				closeQuietly(connection);
				BridgeException be = new BridgeException(3005L,
						new Object[] { getConnectionName() });
				be.initCause(e);
				throw be;
			}
		}
	}

	/**
	 * @throws BridgeException
	 */
	public void shutdown() throws BridgeException {
		// Closing the connection first also closes its sessions, producer and browser in JMS. The
		// later close calls then act on closed objects, which JMS allows.
		try {
			if (connection != null)
				connection.close();
			if (transactedSession != null)
				transactedSession.close();
			if (nonTransactedSession != null)
				nonTransactedSession.close();
			if (syncQBrowser != null)
				syncQBrowser.close();
			if (syncQProducer != null)
				syncQProducer.close();
		} catch (JMSException e) {
			BridgeException be = new BridgeException(3006L,
					new Object[] { getConnectionName() });
			be.initCause(e);
			throw be;
		}
	}

	/**
	 * @return the sync queue producer
	 */
	public MessageProducer getSyncQProducer() {
		return this.syncQProducer;
	}

	/**
	 * Put a bridge message onto the sync queue. The sync queue is used to
	 * ensure the integrity of 2-phase, exactly once messaging
	 * 
	 * @param jmsBridgeMsg
	 *            the message to put to the sync queue
	 * @throws BridgeException
	 *             if the message could not be put on to the sync queue
	 */
	protected void putToSyncQ(Session session, JMSBridgeMessage jmsBridgeMsg)
			throws BridgeException {
		// The session argument only builds the message. Sending always goes through syncQProducer
		// on the non-transacted session.
		try {
			Message jmsMessage = createMessageForSyncQ(session, jmsBridgeMsg);
			setJMSMessageProperties(jmsMessage, jmsBridgeMsg.getBridgeMessage());
			this.syncQProducer.send(jmsMessage);
		} catch (JMSException e) {
			// Reconnection starts only on queue manager loss and only when none is already
			// running. The BridgeException is thrown either way.
			if (JMSBridgeConnectionStatus.isDisconnectedFromQM(e)
					&& !isReconnecting())
				connectionLost();
			BridgeException be = new BridgeException(3008L,
					new Object[] { this.syncQName });
			be.initCause(e);
			throw be;
		}
	}

	/**
	 * Reconnect to the JMS source
	 */
	protected synchronized void reconnect() {
		// Nulling connection marks this object as reconnecting, so a later call does nothing until
		// connect() succeeds again. The lost connection is closed with its sessions first.
		if (connection != null) {
			closeQuietly(connection);
			connection = null;

			// Start a reconnection thread
			Thread reconnectThread = new Thread(
					new JMSBridgeReconnectionThread(this,
							new PairedConnectionHandler[] { this.pairedConnectionHandler }));
			reconnectThread.start();
		}
	}

	/**
	 * Set JMS message properties to contain various properties associated with
	 * a bridge message
	 * 
	 * @param message
	 *            the JMS message to be modified
	 * @param bridgeMessage
	 *            the Bridge message containing properties to be used to set the
	 *            JMS message properties
	 * @throws BridgeException
	 *             if the properties could not be set.
	 */
	protected void setJMSMessageProperties(Message message,
			BridgeMessageImp bridgeMessage) throws BridgeException {
		// A message without a resource name is rejected, since the receiver reads the "dest"
		// property to route it.
		String destinationName = bridgeMessage.getResourceName();

		// Set the message ID and destination properties in the message so
		// that
		// the receiver can determine where the message should be sent to
		if (destinationName != null) {
			// Set the message ID property
			int msgID = bridgeMessage.getMessageID();

			try {
				// Overwrites the msgID set in createMessageForSyncQ with the same number, because
				// JMSBridgeMessage.getMessageID delegates to this bridge message.
				message.setIntProperty("msgID", msgID);

				// Set the destination name property
				message.setStringProperty(
						JMSBridgeMessage.PROPERTY_DESTINATION_NAME,
						destinationName);
			} catch (JMSException e) {
				if (JMSBridgeConnectionStatus.isDisconnectedFromQM(e)
						&& !isReconnecting())
					connectionLost();
				BridgeException be = new BridgeException(3009L,
						new Object[] { this.syncQName, String.valueOf(msgID),
								destinationName });
				be.initCause(e);
				throw be;
			}
		} else {
			throw new BridgeException(3010L,
					new Object[] { this.syncQName });
		}
	}

	/**
	 * @see com.ibm.micro.bridge.PairedConnectionHandler#registerPairedConnectionHandler(com.ibm.micro.bridge.PairedConnectionHandler)
	 */
	public void registerPairedConnectionHandler(
			PairedConnectionHandler connectionHandler) {
		// Only one paired handler is kept; a later registration replaces the earlier one.
		pairedConnectionHandler = connectionHandler;
	}

	/**
	 * @see com.ibm.micro.bridge.PairedConnectionHandler#connectionLost()
	 */
	public void connectionLost() {
		this.reconnect();
	}

	/**
	 * Disconnect the source bridge connection
	 * 
	 * @see com.ibm.micro.bridge.PairedConnectionHandler#notifyConnectionLost()
	 */
	public void notifyConnectionLost() {
		// Called by a paired reconnection thread. Disconnect failures are logged, not rethrown, so
		// that thread keeps going.
		try {
			disconnect();
		} catch (BridgeException be) {
			Bridge.getBridge().getLog().error(3005L,
					new Object[] { getConnectionName() }, be.getCause());
		}
	}

	/**
	 * Connect the source bridge connection
	 * 
	 * @see com.ibm.micro.bridge.PairedConnectionHandler#notifyConnectionRestored()
	 */
	public void notifyConnectionRestored() throws BridgeException {
		// A failed connect starts this connection's own reconnection, which restores the pair once
		// connected. Exceptions still reach the paired reconnection thread, which then disconnects
		// its own connection.
		try {
			connect();
		} catch (BridgeException be) {
			connectionLost();
			throw be;
		}
	}

	/**
	 * Called on an asynchroinous exception
	 * 
	 * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
	 */
	public void onException(JMSException exception) {
		// Other asynchronous errors are ignored, and loss is ignored while already reconnecting.
		if (JMSBridgeConnectionStatus.isDisconnectedFromQM(exception)
				&& !isReconnecting()) {
			this.connectionLost();
		}
	}

	/**
	 * Removes at most one message whose msgID matches, without waiting, and returns null if there
	 * is none. msgId is inserted into the selector as-is, so it must be numeric. On a transacted
	 * session the removal takes effect at commit.
	 */
	protected Message getFromSynQ(String msgId, Session session)
			throws JMSException, BridgeException {
		Message jmsMessage = null;

		if (this.syncQDestination != null) {
			// Get the message from the Q
			MessageConsumer syncQConsumer = ((QueueSession) session)
					.createReceiver((Queue) syncQDestination, new StringBuffer()
							.append(this.syncQSelectorPrefix).append(msgId)
							.toString());

			try {
				jmsMessage = syncQConsumer.receiveNoWait();
			} finally {
				// Close the Message consumer
				syncQConsumer.close();
			}
		} else {
			throw new BridgeException(3011L,
					new Object[] { this.syncQName });
		}

		return jmsMessage;
	}

	/**
	 * True after reconnect() until connect() assigns a new connection, and also before the first
	 * connect().
	 */
	protected boolean isReconnecting() {
		return this.connection == null;
	}
}
