/*
 * Single callback through which transmission control events are delivered; handling may fail with
 * a TransmissionControlException.
 */
package com.ibm.micro.internal.tc;

import com.ibm.micro.internal.tc.events.TransmissionControlEvent;

public interface TransmissionControlEventHandler {
	public void handleEvent(TransmissionControlEvent event) throws TransmissionControlException;
}
