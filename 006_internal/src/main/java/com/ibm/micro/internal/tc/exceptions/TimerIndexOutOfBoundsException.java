package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when a timer handle does not refer to a timer that was added.
 */
public class TimerIndexOutOfBoundsException extends TransmissionControlException {

    private final int index;

    public TimerIndexOutOfBoundsException(int index) {
        this.index = index;
    }

    public String getMessage() {
        return "Timer index " + index + " is out of bounds";
    }
}
