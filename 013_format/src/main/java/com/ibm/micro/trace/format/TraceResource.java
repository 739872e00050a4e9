package com.ibm.micro.trace.format;

/**
 * Interface for a Trace Resource. These represent source(s) of TracePoint information.
 */
public interface TraceResource
{ 
  /**
   * Get a tracepoint object by its keylog
   * 
   * @param keylogNumber a keylog number
   * 
   * @return a TracePoint object
   */
  public TracePoint getTracePoint( String keylogNumber );
}
