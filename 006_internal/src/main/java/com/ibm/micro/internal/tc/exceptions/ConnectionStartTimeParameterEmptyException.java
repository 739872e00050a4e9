/*
 * Names the empty array in its message, which getMessage builds from the stored name on each call.
 */
package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when a connection start time array is empty.
 */
public class ConnectionStartTimeParameterEmptyException extends TransmissionControlException {

    private final String arrayName;

    public ConnectionStartTimeParameterEmptyException(String arrayName) {
        this.arrayName = arrayName;
    }

    /**
     * For arrayName "minutes" the message is "minutes is empty".
     */
    public String getMessage() {
        return arrayName + " is empty";
    }
}
