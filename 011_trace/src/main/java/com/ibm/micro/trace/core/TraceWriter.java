package com.ibm.micro.trace.core;

import java.io.IOException;

/**
 * One dump is startTrace, any number of write calls, then endTrace. TraceBuffer holds the writer's
 * lock across that whole sequence.
 */
public interface TraceWriter {
        
  /**
   * Start dumping the trace buffer.
   * @throws IOException
   */
  public void startTrace() throws IOException;
  
  /**
   * Write data of the specified length from
   * the supplied data buffer to the 
   * designated destination.
   * @param data Data buffer of data to write.
   * @param length Length of data to write
   * @throws IOException
   */
  public void write(byte[] data, int length) throws IOException;
  
  /**
   * Flush any buffered data and finish dumping
   * the trace buffer.
   */
  public void endTrace();

}
