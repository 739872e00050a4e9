package com.ibm.micro.internal.tc.events;

/**
 * Sent to listeners when transmission is turned on or off, or its retry values change.
 */
public interface TransmissionStateEvent extends TransmissionControlEvent {
    /**
     * @return whether the transmitter should now transmit
     */
    boolean isTransmit();

    /**
     * @return seconds between connection attempts
     */
    int getRetryInterval();

    /**
     * @return minutes to keep retrying; -2 means no limit
     */
    int getRetryDuration();
}
