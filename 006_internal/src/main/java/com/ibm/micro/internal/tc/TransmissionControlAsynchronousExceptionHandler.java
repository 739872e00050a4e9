package com.ibm.micro.internal.tc;

/**
 * Interface to be implemented by caller of TransmissionControl in order to
 * handle Asynchronous exceptions from TC
 *
 */
public interface TransmissionControlAsynchronousExceptionHandler {
	/**
	 * Exceptions here come from Transmission Control outside any call the caller made.
	 */
	public void handleAsynchronousTransmissionControlException(TransmissionControlException e);
}
