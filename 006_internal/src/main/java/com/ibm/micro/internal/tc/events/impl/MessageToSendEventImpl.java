/*
 * Immutable carrier of the highest priority waiting once one more message is queued; the number is
 * stored as given and returned unchanged.
 */
package com.ibm.micro.internal.tc.events.impl;

import com.ibm.micro.internal.tc.events.MessageToSendEvent;

/**
 * Holds the values of a {@link MessageToSendEvent}.
 */
public class MessageToSendEventImpl implements MessageToSendEvent {

    private final int highestMessagePriority;

    public MessageToSendEventImpl(int highestMessagePriority) {
        this.highestMessagePriority = highestMessagePriority;
    }

    public int getHighestMessagePriority() {
        return highestMessagePriority;
    }
}
