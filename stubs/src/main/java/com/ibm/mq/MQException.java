/*
 * Stand-in for the MQ exception (outside code that is not served): a small replacement written
 * for this project. It carries only the reason code that the JMS bridge reads from the linked
 * exception of a JMSException. The connections made by com.ibm.mq.jms.MQConnectionFactory link
 * one in place of the ActiveMQ cause.
 */
package com.ibm.mq;

/**
 * An MQ error with its reason code, e.g. 2009 when the connection to the queue manager is broken.
 */
public class MQException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The MQ reason code. */
	public int reasonCode;

	/**
	 * @param reasonCode the MQ reason code
	 * @param cause the error of the messaging provider that this one stands for
	 */
	public MQException(int reasonCode, Throwable cause) {
		super("MQ reason code " + reasonCode, cause);
		this.reasonCode = reasonCode;
	}
}
