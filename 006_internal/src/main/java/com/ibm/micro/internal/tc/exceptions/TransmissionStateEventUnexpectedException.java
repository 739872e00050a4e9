package com.ibm.micro.internal.tc.exceptions;

import com.ibm.micro.internal.tc.TransmissionControlException;

/**
 * Thrown when a transmission state event, which transmission control only sends, is handed in.
 */
public class TransmissionStateEventUnexpectedException extends TransmissionControlException {

    private final int retryInterval;

    private final int retryDuration;

    public TransmissionStateEventUnexpectedException(int retryInterval, int retryDuration) {
        this.retryInterval = retryInterval;
        this.retryDuration = retryDuration;
    }

    public String getMessage() {
        return "Unexpected transmission state event (retry interval " + retryInterval + ", retry duration " + retryDuration + ")";
    }
}
