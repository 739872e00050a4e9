package com.ibm.micro.bridge;

/**
 * Represents an exception occured in the bridge context. contains the following information - a
 * message ID - the numbered inserts to be placed in the error/warning message - an exception.
 */
public class BridgeException extends Exception {
	/**
	 * Zero unless a message-id constructor was used, so a zero id means the exception carries only
	 * text or a cause.
	 */
	private long msgId = 0;

	private Object[] inserts = null;
	/**
	 * The cause is kept here rather than passed to the superclass, which is why getCause is
	 * overridden to read this field.
	 */
	private Throwable theCause = null;

	/**
	 * Instantiates a new bridge exception.
	 */
	public BridgeException() { }

	/**
	 * Instantiates a new bridge exception.
	 * 
	 * @param message the message
	 */
	public BridgeException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new bridge exception.
	 * 
	 * @param message the message
	 * @param cause the cause
	 */
	public BridgeException(String message, Throwable cause) {
		// The cause is not handed to super, so Throwable's own cause slot stays unset and only
		// getCause below reports it.
		super(message);
		this.theCause = cause;
	}
	
	/**
	 * Instantiates a new bridge exception.
	 * 
	 * @param cause the cause
	 */
	public BridgeException(Throwable cause) {
		this.theCause = cause;
	}

	/**
	 * Create a new BridgeException with the supplied message ID and inserts
	 *
	 * @param theMsgId
	 *        long number reference to Message instance
	 * @param theInserts
	 *        Array of inserts to replace placeholders in the Message text
	 */
	public BridgeException(long theMsgId, Object[] theInserts) {
		this.msgId = theMsgId;
		this.inserts = theInserts;
	}

	/**
	 * Create a new BridgeException with the supplied message
	 *
	 * @param theMsgId
	 *        long number reference to Message instance
	 */
	public BridgeException(long theMsgId) {
		this.msgId = theMsgId;
		this.inserts = null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#getCause()
	 */
	public Throwable getCause() {
		// Returns the field set by the constructors or initCause, never the cause held by
		// Throwable itself.
		return theCause;
	}

	/**
	 * Initialises the cause of this throwable to the specified value.
	 *
	 * @param cause
	 *        The cause which is saved for later retrieval by the getCause() method.
	 * @return This throwable instance.
	 * @throws IllegalArgumentException
	 *         if the specified cause is this throwable.
	 * @throws IllegalStateException
	 *         if the cause has already been initialised.
	 */
	public Throwable initCause(Throwable cause) {
		// Check that this cause is not this exception itself
		if (cause.equals(this)) {
			// A null cause fails before this point with NullPointerException from the equals call.
			throw new IllegalArgumentException();
		}

		// Check that this cause has not been set before
		if (theCause != null) {
			// The cause can be set only once, and a non-null cause given to a constructor counts
			// as that once.
			throw new IllegalStateException();
		}

		// Assign the cause
		theCause = cause;

		return this;
	}

	/**
	 * Null when built without inserts; returns the caller's array itself, so changes to it show in
	 * later reads.
	 */
	public Object[] getInserts() {
		return inserts;
	}

	public long getMsgId() {
		return this.msgId;
	}
}
