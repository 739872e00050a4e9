package com.ibm.micro.trace.core;

import java.io.IOException;

/**
 * Stores encoded trace records apart from meta data records, so meta data can be appended before a
 * dump and reset after it. getMetaData may return null, which callers treat as no extra meta data.
 */
public interface TraceDestination {
        
  /**
   * Get the name for this Trace Dest.
   * @return The name for this Trace Dest.
   */
  public String getTraceName();
  
  /**
   * Get the meta data for this trace Dest.
   * @return The meta data for this trace Dest.
   */
  public String[] getMetaData();

  /**
   * Dump the Trace for this destination using the TraceWriter specified.
   * @throws IOException
   * @param trcWriter The writer the trace data is written to.
   * @param openingData An optional record written at the start
   * of the trace data.
   * @param closingData An optional record written at the end
   * of the trace data.
   */
  public void writeOutTrace(TraceWriter trcWriter, byte[] openingData, byte[] closingData) throws IOException;

  /**
   * Append a generated trace entry onto trace buffer.
   * @param record The buffer containing the trace record
   * to append.
   * @param offset Offset to the record within the buffer.
   * @param length Length of the record.
   */
  public void appendTraceEntry(byte[] record, int offset, int length);
  
  /**
   * Append a generated trace meta data record onto trace meta data buffer.
   * @param record The buffer containing the trace meta data 
   * record to append.
   * @param offset The offset to the record within the buffer.
   * @param length The length of the record within the buffer.
   */
  public void appendTraceMetaData(byte[] record, int offset, int length);

  /**
   * Reset the meta data for this buffer.
   */
  public void resetMetaData();
}
