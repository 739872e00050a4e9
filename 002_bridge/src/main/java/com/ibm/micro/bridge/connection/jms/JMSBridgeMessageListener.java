package com.ibm.micro.bridge.connection.jms;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 * Class that handles the messages from a JMS source queue. Instances of this
 * class consume messages from a queue and pass all the messages they receive
 * back to the JMSSourceBridgeConnection that owns the instance.
 *
 */
public class JMSBridgeMessageListener implements MessageListener {

	// JMSSourceBridgeConnection that owns this device listener
	protected JMSSourceBridgeConnection owningConnection = null;

	// Name of the queue that this instance consumes from
	private String queueName;

	// Session to consume messages from
	private QueueSession receiveSession = null;

	// Destination of the source queue
	private Destination srcQueueDestination = null;

	// Message consumer for the JMS bridge connection
	private MessageConsumer sourceConsumer = null;

	/***
	 * Create a listener for the given JMS source queue
	 * @param queueName the name of the source queue
	 */
	protected JMSBridgeMessageListener(String queueName) {
		this.queueName = queueName;
		Bridge.getTrace().traceOneArg((byte) 1, this,
				(short) 1330, queueName);
	}

	/***
	 * Initialise the JMS message listener.
	 * @param connection the JMS source connection
	 * @throws BridgeException if the consumer could not be created
	 */
	protected void init(Connection connection, int qos, String jmsSelector)
			throws BridgeException {
		// Order: session, destination, consumer, then listener, and each step checks the one
		// before. registerJMSSourceBridgeConnection must be called before this, because once the
		// listener is set on a started connection, onMessage calls the owner.
		try {
			// Create a session to the source queue. The session is
			// transacted unless the QoS is 0
			boolean transacted = true;
			// Example: QoS 0 gives a non-transacted session; QoS 1 or 2 gives a transacted one, so
			// consumed messages stay on the queue until the owner commits getSession().
			if (qos == 0) {
				transacted = false;
			}
			receiveSession = ((QueueConnection) connection)
					.createQueueSession(transacted,
							Session.AUTO_ACKNOWLEDGE);

			createSrcQueueDestination();
			createSourceConsumer(jmsSelector);

			// Register the listener to receive messages from the source
			// queue
			sourceConsumer.setMessageListener(this);
		} catch (JMSException e) {
			BridgeException be = new BridgeException(
					3301L, null);
			be.initCause(e);
			throw be;
		}
	}

	/***
	 * When a message arrives from the JMS source queue, send it to the bridge
	 */
	public synchronized void onMessage(Message message) {
		// Synchronized so messages reach the owner one at a time. Bridge failures go to ffdc and
		// are not rethrown, so the provider sees a normal return.
		try {
			getOwningConnection().messageArrived(getQueueName(), message);
		} catch (BridgeException e) {
			Bridge.getBridge().getLog().ffdc(3300L, null, e);
		}
	}

	/**
	 * Close the message consumer
	 *
	 * @throws JMSException
	 *             if an error occurs during closing the subscriber
	 */
	protected void stopListening() throws JMSException {
		// Valid only after a successful init; before that both fields are null. The consumer
		// closes before its session.
		sourceConsumer.close();
		receiveSession.close();
	}

	/**
	 * Associate a JMSSourceBridgeConnection with this MessageListener
	 *
	 * @param owningConnection
	 *            the JMSSourceBridgeConnection that owns this MessageListener
	 */
	protected void registerJMSSourceBridgeConnection(
			JMSSourceBridgeConnection owningConnection) {
		this.owningConnection = owningConnection;
	}

	/**
	 * @return queueName
	 */
	protected String getQueueName() {
		return this.queueName;
	}

	/**
	 * @return receiveSession
	 */
	protected Session getSession() {
		return this.receiveSession;
	}

	/**
	 * @return owningConnection
	 */
	protected JMSSourceBridgeConnection getOwningConnection() {
		return this.owningConnection;
	}

	/**
	 * Create the destination of the source queue
	 *
	 * @throws BridgeException
	 *             if the destination could not be created
	 */
	private void createSrcQueueDestination() throws BridgeException {
		// Creates the destination for queueName, the source queue, on receiveSession.
		if (receiveSession == null)
			throw new BridgeException(3302L, null);
		else {
			try {
				// Create the destination
				srcQueueDestination = receiveSession
						.createQueue(queueName);
			} catch (JMSException e) {
				BridgeException be = new BridgeException(
						3303L, null);
				be.initCause(e);
				throw be;
			}
		}
	}

	/**
	 * Create the consumer of messages from the JMS source queue
	 *
	 * @param jmsSelector
	 *            the message selector, or null for none
	 * @throws BridgeException
	 *             if the consumer could not be created successfully
	 */
	private void createSourceConsumer(String jmsSelector) throws BridgeException {
		if (receiveSession == null)
			throw new BridgeException(3304L, null);

		if (srcQueueDestination == null)
			throw new BridgeException(3305L, null);

		try {
			// Create the consumer. This will be used to receive messages
			// from the queue
			QueueSession queueSession = receiveSession;
			Queue queue = (Queue) srcQueueDestination;
			// A null selector consumes every message on the queue.
			if (jmsSelector != null)
				sourceConsumer = queueSession.createConsumer(queue,
						jmsSelector);
			else
				sourceConsumer = queueSession.createConsumer(queue);
		} catch (JMSException e) {
			BridgeException be = new BridgeException(3306L,
					null);
			be.initCause(e);
			throw be;
		}
	}
}
