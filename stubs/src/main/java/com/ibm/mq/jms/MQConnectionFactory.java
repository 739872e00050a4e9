/*
 * Stand-in for the MQ JMS connection factory (outside code that is not served): a small
 * replacement written for this project that hands on to ActiveMQ 5 (activemq-client). Client
 * transport reaches the broker at tcp://<host>:<port>; bindings transport reaches the broker of
 * this JVM whose broker name is the queue manager name (vm://<queueManager>, never creating one).
 * The channel is kept but not used. The connections it makes link an MQException, with an MQ
 * reason code, to each JMSException they raise or report, as the MQ provider does, and their queue
 * receivers take no prefetched messages, so that receiveNoWait finds any message on the queue, as
 * a get with no wait does.
 */
package com.ibm.mq.jms;

import com.ibm.mq.MQException;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQQueueSession;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.Command;
import org.apache.activemq.command.Response;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;
import org.apache.activemq.util.JMSExceptionSupport;

/**
 * Connection factory settings of a queue manager: transport type, host, port, queue manager and
 * channel.
 */
public class MQConnectionFactory extends ActiveMQConnectionFactory {

	private static final long serialVersionUID = 1L;

	/** MQ reason code: the connection to the queue manager is broken. */
	private static final int MQRC_CONNECTION_BROKEN = 2009;

	/** MQ reason code: any other error. */
	private static final int MQRC_UNEXPECTED_ERROR = 2195;

	private int transportType = 0;
	private String hostName = "localhost";
	private int port = 1414;
	private String queueManager = "";
	private String channel = "SYSTEM.DEF.SVRCONN";

	/**
	 * @param transportType 0 for bindings (a queue manager in this JVM), 1 for client (TCP)
	 */
	public void setTransportType(int transportType) throws JMSException {
		if (transportType != 0 && transportType != 1)
			throw new JMSException("Unknown transport type " + transportType);
		this.transportType = transportType;
	}

	public void setHostName(String hostName) throws JMSException {
		this.hostName = hostName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setPort(int port) throws JMSException {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setQueueManager(String queueManager) throws JMSException {
		this.queueManager = queueManager;
	}

	public String getQueueManager() {
		return queueManager;
	}

	public void setChannel(String channel) throws JMSException {
		this.channel = channel;
	}

	public String getChannel() {
		return channel;
	}

	/**
	 * Points ActiveMQ at the broker named by the settings, then connects. An empty queue manager
	 * name in bindings mode names ActiveMQ's default broker, "localhost".
	 */
	protected ActiveMQConnection createActiveMQConnection(String userName, String password)
			throws JMSException {
		if (transportType == 1)
			setBrokerURL("tcp://" + hostName + ":" + port);
		else
			setBrokerURL("vm://" + (queueManager.length() == 0 ? "localhost" : queueManager)
					+ "?create=false");
		return super.createActiveMQConnection(userName, password);
	}

	protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats)
			throws Exception {
		return new MQConnection(transport, getClientIdGenerator(), getConnectionIdGenerator(), stats);
	}

	/**
	 * Links an MQException in place of the provider's own linked exception: an I/O failure is a
	 * broken connection (2009), anything else an unexpected error (2195).
	 */
	static JMSException linkReasonCode(JMSException exception) {
		Exception linked = exception.getLinkedException();
		if (linked != null && !(linked instanceof MQException))
			exception.setLinkedException(new MQException(linked instanceof IOException
					? MQRC_CONNECTION_BROKEN : MQRC_UNEXPECTED_ERROR, linked));
		return exception;
	}

	/**
	 * An ActiveMQ connection whose errors, thrown by the sends that every session, producer and
	 * consumer makes, or reported to the exception listener, carry an MQException.
	 */
	private static class MQConnection extends ActiveMQConnection {

		MQConnection(Transport transport, IdGenerator clientIdGenerator,
				IdGenerator connectionIdGenerator, JMSStatsImpl stats) throws Exception {
			super(transport, clientIdGenerator, connectionIdGenerator, stats);
		}

		public void asyncSendPacket(Command command) throws JMSException {
			try {
				super.asyncSendPacket(command);
			} catch (JMSException e) {
				throw linkReasonCode(e);
			}
		}

		public Response syncSendPacket(Command command) throws JMSException {
			try {
				return super.syncSendPacket(command);
			} catch (JMSException e) {
				throw linkReasonCode(e);
			}
		}

		public Response syncSendPacket(Command command, int timeout) throws JMSException {
			try {
				return super.syncSendPacket(command, timeout);
			} catch (JMSException e) {
				throw linkReasonCode(e);
			}
		}

		protected synchronized void checkClosedOrFailed() throws JMSException {
			try {
				super.checkClosedOrFailed();
			} catch (JMSException e) {
				throw linkReasonCode(e);
			}
		}

		public void onAsyncException(Throwable error) {
			// Only the Exception form links the cause (e.g. the EOFException of a lost broker).
			super.onAsyncException(linkReasonCode(error instanceof Exception
					? JMSExceptionSupport.create((Exception) error) : JMSExceptionSupport.create(error)));
		}

		public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
				throws JMSException {
			return new ActiveMQQueueSession(super.createQueueSession(transacted, acknowledgeMode)) {
				/**
				 * Without prefetch, receiveNoWait asks the broker, which hands over a matching
				 * message that is on the queue; with it, a new receiver often has none yet.
				 */
				public QueueReceiver createReceiver(Queue queue, String messageSelector)
						throws JMSException {
					return super.createReceiver(new ActiveMQQueue(queue.getQueueName()
							+ "?consumer.prefetchSize=0"), messageSelector);
				}
			};
		}
	}
}
