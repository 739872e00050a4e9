package com.ibm.micro.diagnostics;

/**
 * A failure inside the broker, such as a configuration file that cannot be read.
 */
public class MbException extends Exception {

	public MbException(String message) {
		super(message);
	}

	public MbException(String message, Throwable cause) {
		super(message, cause);
	}
}
