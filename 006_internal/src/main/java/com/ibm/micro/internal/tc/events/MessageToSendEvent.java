package com.ibm.micro.internal.tc.events;

/**
 * One more outbound message is waiting to be sent.
 */
public interface MessageToSendEvent extends MessageEvent {
    /**
     * @return the highest priority of the outbound messages now waiting
     */
    int getHighestMessagePriority();
}
