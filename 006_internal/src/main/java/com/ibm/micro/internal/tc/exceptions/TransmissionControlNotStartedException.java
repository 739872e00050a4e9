package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when the transmit state is read before the rules engine has started.
 */
public class TransmissionControlNotStartedException extends TransmissionControlException {

    public TransmissionControlNotStartedException() {
    }

    public String getMessage() {
        return "Transmission control has not been started";
    }
}
