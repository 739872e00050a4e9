/*
 * Carries the details of a misplaced ALL value. The constructor only stores the four values, and
 * getMessage builds the text from them on each call.
 */
package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when ALL (-1) appears after the first element of a connection start time array.
 */
public class ConnectionStartTimeParameterAllNotFirstException extends TransmissionControlException {

    private final String allName;

    private final String arrayName;

    private final int index;

    private final String arrayText;

    public ConnectionStartTimeParameterAllNotFirstException(String allName, String arrayName, int index, String arrayText) {
        this.allName = allName;
        this.arrayName = arrayName;
        this.index = index;
        this.arrayText = arrayText;
    }

    /**
     * Example: allName ALL, arrayName days, index 2 and arrayText "[1, 3, -1]" give "ALL is not
     * first in days (index 2): [1, 3, -1]".
     */
    public String getMessage() {
        return allName + " is not first in " + arrayName + " (index " + index + "): " + arrayText;
    }
}
