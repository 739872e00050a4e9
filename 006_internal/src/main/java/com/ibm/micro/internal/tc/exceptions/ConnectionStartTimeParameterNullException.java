/*
 * Carries the name of a start time array that was null and reports it as that name followed by "
 * is null"; a null name prints as "null is null".
 */
package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when a connection start time array is null.
 */
public class ConnectionStartTimeParameterNullException extends TransmissionControlException {

    private final String arrayName;

    public ConnectionStartTimeParameterNullException(String arrayName) {
        this.arrayName = arrayName;
    }

    public String getMessage() {
        return arrayName + " is null";
    }
}
