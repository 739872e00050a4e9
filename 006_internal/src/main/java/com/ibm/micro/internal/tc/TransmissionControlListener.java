/*
 * Listener type that adds nothing to handleEvent; it only marks handlers for registration.
 */
package com.ibm.micro.internal.tc;

public interface TransmissionControlListener extends TransmissionControlEventHandler {
}
