/*
 * Records a connection start time value that is above its upper bound, with the array's name, the
 * value's index, the array's text and the bound, and builds the message from them.
 */
package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when a connection start time value is above its maximum.
 */
public class ConnectionStartTimeParameterTooHighException extends TransmissionControlException {

    private final int value;

    private final String arrayName;

    private final int index;

    private final String arrayText;

    private final int max;

    public ConnectionStartTimeParameterTooHighException(int value, String arrayName, int index, String arrayText, int max) {
        this.value = value;
        this.arrayName = arrayName;
        this.index = index;
        this.arrayText = arrayText;
        this.max = max;
    }

    public String getMessage() {
        // Example: value 24 at index 1 of connectHours with maximum 23 gives "Value 24 at index 1
        // of connectHours is above the maximum 23: " followed by the array text.
        return "Value " + value + " at index " + index + " of " + arrayName + " is above the maximum " + max + ": " + arrayText;
    }
}
