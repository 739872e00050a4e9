/*
 * Declares what a transmission control component offers: setup with a trace logger and an
 * asynchronous exception handler, seeding of message counts, start and stop against a connection
 * policy, manual transmit commands, listener registration and a state dump to a writer. Events
 * reach it through the inherited handleEvent.
 */
package com.ibm.micro.internal.tc;

import com.ibm.micro.internal.tc.policyDefinitions.ConnectionPolicyDefinition;
import com.ibm.micro.logging.Logger;

import java.io.IOException;
import java.io.Writer;

public interface TransmissionControlComponent  extends TransmissionControlEventHandler{
	void initialise(Logger traceTarget, TransmissionControlAsynchronousExceptionHandler exceptionListener) throws TransmissionControlException;
	void initialiseMessageCounts(int totalNumberOfOutboundMessages, int maxMessagePriority) throws TransmissionControlException;
	void start(ConnectionPolicyDefinition connectionPolicyDefinition) throws TransmissionControlException;
	void stop() throws TransmissionControlException;
	boolean isTransmit() throws TransmissionControlException;
	public ConnectionPolicyDefinition getConnectionPolicyDefinition() throws TransmissionControlException;
	void registerTransmissionControlListener(TransmissionControlListener listener);
	void removeTransmissionControlListener(TransmissionControlListener listener);
	void transmitStart() throws TransmissionControlException;
	/**
	 * Manual start that also carries override values for retry interval, retry duration and idle
	 * timeout, matching the manual-override fields of State.
	 */
	void transmitStart(int overrideConnectionRetryInterval,int overrideConnectionRetryDuration,int overrideIdleTimeout) throws TransmissionControlException;
	void transmitStop() throws TransmissionControlException;
	void transmitAsPolicy() throws TransmissionControlException;
	public void writeStateSnapshot(Writer writer, int indentLevel, String indent) throws IOException;

}
