/*
 * Timer driven by activity reports. A handler is attached through setEventHandler, and callers
 * report received and outgoing messages, an empty outbound queue and connection changes; a manual
 * idle timeout can be scheduled or cancelled. The physical-connection report is the only one
 * declared without a checked exception.
 */
package com.ibm.micro.internal.tc.component;

import com.ibm.micro.internal.tc.TransmissionControlEventHandler;
import com.ibm.micro.internal.tc.TransmissionControlException;

public interface EventTimer {
	void setEventHandler(TransmissionControlEventHandler eventHandler);
	void scheduleTimerManualIdleTimeout(int manualIdleTimeoutVal) throws TransmissionControlException;
	void cancelTimerManualIdleTimeout() throws TransmissionControlException;
	void notifyMessageReceivedEvent() throws TransmissionControlException;
	void notifyMessageToSendEvent() throws TransmissionControlException;
	void notifyNoOutboundMessages() throws TransmissionControlException;
	void notifyLogicallyConnectedChange(boolean logicallyConnected) throws TransmissionControlException;
	void notifyPhysicallyConnectedChange(boolean physicalConnection);
}
