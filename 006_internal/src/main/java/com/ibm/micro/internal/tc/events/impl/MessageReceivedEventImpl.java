package com.ibm.micro.internal.tc.events.impl;

import com.ibm.micro.internal.tc.events.MessageReceivedEvent;

/**
 * Implementation of {@link MessageReceivedEvent}; it carries no values.
 */
public class MessageReceivedEventImpl implements MessageReceivedEvent {
}
