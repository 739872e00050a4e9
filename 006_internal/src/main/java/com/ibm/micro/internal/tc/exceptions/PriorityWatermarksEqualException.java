package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when the message priority high and low watermarks are equal and not zero.
 */
public class PriorityWatermarksEqualException extends TransmissionControlException {

    private final int value;

    public PriorityWatermarksEqualException(int value) {
        this.value = value;
    }

    public String getMessage() {
        return "The message priority high and low watermarks are both " + value;
    }
}
