package com.ibm.micro.internal.tc.events;

/**
 * A message has been received over the connection.
 */
public interface MessageReceivedEvent extends MessageEvent {
}
