/*
 * Immutable carrier of the highest priority still waiting after one send; the number is stored as
 * given and returned unchanged.
 */
package com.ibm.micro.internal.tc.events.impl;

import com.ibm.micro.internal.tc.events.MessageSentEvent;

/**
 * Holds the values of a {@link MessageSentEvent}.
 */
public class MessageSentEventImpl implements MessageSentEvent {

    private final int highestMessagePriority;

    public MessageSentEventImpl(int highestMessagePriority) {
        this.highestMessagePriority = highestMessagePriority;
    }

    public int getHighestMessagePriority() {
        return highestMessagePriority;
    }
}
