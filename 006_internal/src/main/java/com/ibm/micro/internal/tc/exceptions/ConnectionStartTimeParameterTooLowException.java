/*
 * Records a connection start time value that is below its lower bound, with the array's name, the
 * value's index, the array's text and the bound, and builds the message from them.
 */
package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when a connection start time value is below its minimum.
 */
public class ConnectionStartTimeParameterTooLowException extends TransmissionControlException {

    private final int value;

    private final String arrayName;

    private final int index;

    private final String arrayText;

    private final int min;

    public ConnectionStartTimeParameterTooLowException(int value, String arrayName, int index, String arrayText, int min) {
        this.value = value;
        this.arrayName = arrayName;
        this.index = index;
        this.arrayText = arrayText;
        this.min = min;
    }

    public String getMessage() {
        // Example: a day of 0 at index 0 of connectDaysOfWeek with minimum 1 gives "Value 0 at
        // index 0 of connectDaysOfWeek is below the minimum 1: " followed by the array text.
        return "Value " + value + " at index " + index + " of " + arrayName + " is below the minimum " + min + ": " + arrayText;
    }
}
