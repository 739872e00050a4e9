/*
 * Stand-in for the MQ JMS queue connection factory (outside code that is not served): a small
 * replacement written for this project that hands on to ActiveMQ 5, see MQConnectionFactory.
 */
package com.ibm.mq.jms;

import javax.jms.QueueConnectionFactory;

/**
 * Queue connection factory for a queue manager. createQueueConnection reaches the ActiveMQ broker
 * named by the transport type, host, port and queue manager.
 */
public class MQQueueConnectionFactory extends MQConnectionFactory implements QueueConnectionFactory {

	private static final long serialVersionUID = 1L;
}
