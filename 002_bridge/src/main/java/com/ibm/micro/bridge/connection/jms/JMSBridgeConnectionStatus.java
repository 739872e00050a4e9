package com.ibm.micro.bridge.connection.jms;

import com.ibm.mq.MQException;

import javax.jms.JMSException;

public class JMSBridgeConnectionStatus {
	/**
	 * True only for an MQException link whose reason code is listed below. No linked exception,
	 * or one of another type, gives false.
	 */
	public static boolean isDisconnectedFromQM(JMSException exception) {
		// Checks for exceptions issued by the WMQ JMS provider.
		// JMS is asynchronous, so its not until its tried to use a
		// connection that it notices its had a connection problem
		if (!(exception.getLinkedException() instanceof MQException))
			return false;
		MQException mqException = (MQException) exception.getLinkedException();

		int rc = mqException.reasonCode;

		// MQ reason codes indicating the queue manager connection is gone
		return (rc == 2009
				|| rc == 2162
				|| rc == 2223
				|| rc == 2018
				|| rc == 2019
				|| rc == 2161
				|| rc == 2059);
	}
}
