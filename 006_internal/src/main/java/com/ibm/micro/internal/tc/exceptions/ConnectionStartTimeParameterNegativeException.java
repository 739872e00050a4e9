/*
 * Carries the offending value, its array and position. The constructor only stores them, and
 * getMessage builds the text from them on each call.
 */
package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when a connection start time value is negative and not ALL (-1).
 */
public class ConnectionStartTimeParameterNegativeException extends TransmissionControlException {

    private final int value;

    private final String arrayName;

    private final int index;

    private final String arrayText;

    public ConnectionStartTimeParameterNegativeException(int value, String arrayName, int index, String arrayText) {
        this.value = value;
        this.arrayName = arrayName;
        this.index = index;
        this.arrayText = arrayText;
    }

    /**
     * Example: value -5, arrayName hours, index 1 and arrayText "[2, -5]" give "Value -5 at index
     * 1 of hours is negative: [2, -5]".
     */
    public String getMessage() {
        return "Value " + value + " at index " + index + " of " + arrayName + " is negative: " + arrayText;
    }
}
