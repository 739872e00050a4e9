package com.ibm.micro.bridge;

/**
 * Signals that a message was missing in the bridge context.
 */
public class NullMessageException extends Exception {

	/**
	 * Create a new NullMessageException.
	 */
	public NullMessageException() {
		// Unlike BridgeException, this carries no message id, inserts or cause.
		super();
	}

	/**
	 * Create a new NullMessageException with the supplied message.
	 * 
	 * @param theMessage
	 *        The detail message.
	 */
	public NullMessageException(String theMessage) {
		super(theMessage);
	}
}
