/*
 * Builds components backed by TransmissionControlImpl; the broker and client variants differ only
 * in the dispatcher name passed in.
 */
package com.ibm.micro.internal.tc;

import com.ibm.micro.internal.tc.component.impl.TransmissionControlImpl;

public class TransmissionControlFactory {

	public static TransmissionControlComponent createTransmissionControlForBroker() {
		return new TransmissionControlImpl("MicroBroker TC Dispatcher");
	}
	
	public static TransmissionControlComponent createTransmissionControlForClient() {
		return new TransmissionControlImpl("JMS Client TC Dispatcher");
	}


}
