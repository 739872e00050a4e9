package com.ibm.micro.trace.format;

/**
 * Exception to report a problem with the input arguments.
 */

class ArgException extends Exception {
	/**
	 * The message is printed as-is just before the usage help, so callers include their own
	 * "ERROR:" prefix.
	 */
	public ArgException(String message) {
		super(message);
	}
}
