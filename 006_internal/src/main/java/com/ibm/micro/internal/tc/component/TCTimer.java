/*
 * One timer type that joins the activity-driven EventTimer with the policy-driven PolicyTimer,
 * plus a lifecycle that takes a trace logger and an asynchronous exception handler.
 */
package com.ibm.micro.internal.tc.component;

import com.ibm.micro.internal.tc.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.logging.Logger;

public interface TCTimer extends EventTimer, PolicyTimer {
	void initialise(Logger traceTarget, TransmissionControlAsynchronousExceptionHandler exceptionListener) throws TransmissionControlException;
	void start() throws TransmissionControlException;
	void stop() throws TransmissionControlException;
}
