package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when an event is of a class that transmission control does not handle.
 */
public class UnrecognisedSubClassException extends TransmissionControlException {

    private final String className;

    private final String expectedSuperClassName;

    public UnrecognisedSubClassException(String className, String expectedSuperClassName) {
        this.className = className;
        this.expectedSuperClassName = expectedSuperClassName;
    }

    public String getMessage() {
        return "Unrecognised subclass " + className + " of " + expectedSuperClassName;
    }
}
