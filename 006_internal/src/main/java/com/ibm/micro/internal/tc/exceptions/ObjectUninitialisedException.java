package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when a method is called before initialise.
 */
public class ObjectUninitialisedException extends TransmissionControlException {

    public ObjectUninitialisedException() {
    }

    public String getMessage() {
        return "The object has not been initialised";
    }
}
