package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when the listener dispatcher cannot be started or stopped; the dispatcher's failure is
 * set as the cause.
 */
public class DispatcherStartException extends TransmissionControlException {

    public DispatcherStartException() {
    }

    public String getMessage() {
        return "The transmission control dispatcher could not be started or stopped";
    }
}
