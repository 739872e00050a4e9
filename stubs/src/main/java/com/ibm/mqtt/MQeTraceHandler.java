/*
 * Stub: stands in for the outside MQe trace handler interface, with the members that the MQe trace
 * tools (014_trace, MQeTraceToReadable) implement.
 */
package com.ibm.mqtt;

/**
 * Receives trace events: a message number, the groups it belongs to and up to four inserts.
 */
public interface MQeTraceHandler {

    /**
     * Switches tracing on (non-zero) or off (zero).
     */
    public void setFilter(long filter);

    public void traceMessage(Object selfReference, short messageNumber, long groups);

    public void traceMessage(Object selfReference, short messageNumber, long groups, Object insert1);

    public void traceMessage(Object selfReference, short messageNumber, long groups, Object insert1, Object insert2);

    public void traceMessage(Object selfReference, short messageNumber, long groups, Object insert1, Object insert2, Object insert3);

    public void traceMessage(Object selfReference, short messageNumber, long groups, Object insert1, Object insert2, Object insert3, Object insert4);
}
