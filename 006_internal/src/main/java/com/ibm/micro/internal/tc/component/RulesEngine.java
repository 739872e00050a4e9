/*
 * Rules engine fed State through handleEvent and set up with an array of ManagedConnectionRule
 * objects; isTransmit exposes its transmit flag. It also holds the listener registrations and has
 * its own initialise, start and stop lifecycle.
 */
package com.ibm.micro.internal.tc.component;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.TransmissionControlListener;
import com.ibm.micro.internal.tc.rules.ManagedConnectionRule;
import com.ibm.micro.logging.Logger;

public interface RulesEngine {

	void initialise(Logger traceTarget) throws TransmissionControlException;
	void handleEvent(State state) throws TransmissionControlException;
	void registerTransmissionControlListener(TransmissionControlListener listener);
	void removeTransmissionControlListener(TransmissionControlListener listener);
	void setManagedConnectionRules(ManagedConnectionRule[] managedConnectionRules);
	void start() throws TransmissionControlException;
	void stop() throws TransmissionControlException;
	boolean isTransmit() throws TransmissionControlException;

}
