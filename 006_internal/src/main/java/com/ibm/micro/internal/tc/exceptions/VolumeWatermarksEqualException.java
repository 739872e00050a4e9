package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when the message volume high and low watermarks are equal and not zero.
 */
public class VolumeWatermarksEqualException extends TransmissionControlException {

    private final int value;

    public VolumeWatermarksEqualException(int value) {
        this.value = value;
    }

    public String getMessage() {
        return "The message volume high and low watermarks are both " + value;
    }
}
