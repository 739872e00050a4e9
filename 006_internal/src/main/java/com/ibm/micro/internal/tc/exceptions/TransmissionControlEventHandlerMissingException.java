package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when timers are started before an event handler has been set.
 */
public class TransmissionControlEventHandlerMissingException extends TransmissionControlException {

    public TransmissionControlEventHandlerMissingException() {
    }

    public String getMessage() {
        return "No transmission control event handler has been set";
    }
}
