package com.ibm.micro.persist;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.trace.core.Trace;

/**
 * The broker's store of publications and subscriptions. The RDB persistence
 * bundle registers its implementation as an OSGi service under this name.
 */
public interface PubSubPersistence {

	/**
	 * Opens the store with the broker's settings, log and trace.
	 */
	public void initialise(BrokerProperties brokerProperties, ComponentLog log, Trace trace) throws Exception;

	/**
	 * Closes the store, keeping what it holds.
	 */
	public void shutdown() throws Exception;
}
