package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when the message volume high watermark is below the low watermark.
 */
public class VolumeWatermarksReversedException extends TransmissionControlException {

    private final int high;

    private final int low;

    public VolumeWatermarksReversedException(int high, int low) {
        this.high = high;
        this.low = low;
    }

    public String getMessage() {
        return "The message volume high watermark " + high + " is below the low watermark " + low;
    }
}
