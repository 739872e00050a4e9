package com.ibm.micro.internal.tc.events;

/**
 * One outbound message has been sent.
 */
public interface MessageSentEvent extends MessageEvent {
    /**
     * @return the highest priority of the outbound messages still waiting
     */
    int getHighestMessagePriority();
}
