package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when a method is not allowed once the object has started.
 */
public class ObjectStartedException extends TransmissionControlException {

    public ObjectStartedException() {
    }

    public String getMessage() {
        return "The object has already been started";
    }
}
