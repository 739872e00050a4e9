/*
 * Event handler with its own lifecycle: it takes a trace logger, can be started and stopped, and
 * gets events through the inherited handleEvent.
 */
package com.ibm.micro.internal.tc.component;

import com.ibm.micro.internal.tc.TransmissionControlEventHandler;
import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.logging.Logger;

public interface EventHandler extends TransmissionControlEventHandler {
	void initialise(Logger traceTarget) throws TransmissionControlException;
	void start() throws TransmissionControlException;
	void stop() throws TransmissionControlException;	
}
