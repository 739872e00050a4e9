/*
 * Abstract checked base for transmission control failures, so only concrete subclasses can be
 * thrown.
 */
package com.ibm.micro.internal.tc;

public abstract class TransmissionControlException extends Exception {
}
