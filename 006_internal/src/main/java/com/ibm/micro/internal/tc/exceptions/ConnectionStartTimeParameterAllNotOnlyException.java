/*
 * Carries the details of an array that mixes ALL with other values. The constructor only stores
 * the texts, and getMessage joins them on each call.
 */
package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when a connection start time array holds ALL (-1) together with other values.
 */
public class ConnectionStartTimeParameterAllNotOnlyException extends TransmissionControlException {

    private final String allName;

    private final String arrayName;

    private final String arrayText;

    public ConnectionStartTimeParameterAllNotOnlyException(String allName, String arrayName, String arrayText) {
        this.allName = allName;
        this.arrayName = arrayName;
        this.arrayText = arrayText;
    }

    /**
     * Example: allName ALL, arrayName hours and arrayText "[-1, 5]" give "ALL is not the only
     * value of hours: [-1, 5]".
     */
    public String getMessage() {
        return allName + " is not the only value of " + arrayName + ": " + arrayText;
    }
}
