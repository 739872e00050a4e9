package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when a method needs the object started and it is not.
 */
public class ObjectNotStartedException extends TransmissionControlException {

    public ObjectNotStartedException() {
    }

    public String getMessage() {
        return "The object has not been started";
    }
}
