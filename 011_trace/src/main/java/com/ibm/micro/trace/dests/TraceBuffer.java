package com.ibm.micro.trace.dests;

import com.ibm.micro.trace.core.TraceDestination;
import com.ibm.micro.trace.core.TraceWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A trace buffer composed of multiple internal byte arrays, so that old entries can be dumped whilst still collecting
 * new trace entries.  Appends and dumps take this buffer's lock, so a dump never reads a sub-buffer
 * while an append changes it.
 *  
 */
public class TraceBuffer implements TraceDestination {
  private final int NUM_BUFS = 4;
  private int size = 2048;  		     	// Size of each sub-buffer in bytes
  private int curBuf = 0;					// Currently active trace buffer
  private String name;
  private ByteArrayOutputStream trcMetaData;
  protected volatile boolean dumpingTrace = false;
	
  private byte[][] trcBuffers = null;		// Array of trace byte buffers
  private int[] trcBufUsed = null;			// Pointer to index of currently used part of the buffer
	
  /**
   * Creates a trace buffer, using the default size, ready to accept trace.  When a sub-buffer fills, the next one is reused.
   * 
   * @param theName The name of the trace buffer (doesn't have to be unique).
   */
  public TraceBuffer(String theName) {
    this(theName, 8096); 
  } 
	
  /**
   * Creates a trace buffer using the size specified, ready to accept trace.  When a sub-buffer fills, the next one is reused.
   * 
   * @param theName The name of the trace buffer.
   * @param theSize The size of the trace buffers in bytes.
   */
  public TraceBuffer(String theName, int theSize) {    
    // Integer division splits the total across NUM_BUFS sub-buffers and drops any remainder. The
    // default 8096 gives 2024 bytes each, and 8098 would also give 2024, so getSize() reports
    // 8096.
    size = theSize / NUM_BUFS;
    name = theName;
    trcBuffers = new byte[NUM_BUFS][size];
    trcBufUsed = new int[NUM_BUFS];
    trcMetaData = new ByteArrayOutputStream();	
  }
  
  /**
   * Get the name of the trace buffer.
   * 
   * @return the name of the trace buffer.
   */
  public String getTraceName() {
	  return name;
  }
  
  /**
   * Get the actual size of the trace buffer.  This may be slightly different to the requested size since the buffer
   * size is equally divided between a number of sub-buffers.
   * 
   * @return the size of this trace buffer.
   */
  public int getSize() {
	  return size * NUM_BUFS;
  }
  
  /** 
   * No additional metadata is supplied by this destination.
   */
  public String[] getMetaData() {
	  // A null return means there is no extra metadata; BinaryTrace.dumpTrace checks for null
	  // before iterating.
	  return null;
  }  

  /**
   * Write out the complete contents of the trace buffer through the writer specified, optionally attaching the opening and closing
   * data to the front and back of the trace.  Opening or closing data that is null is not written.
   * 
   * @param trcWriter The TraceWriter implementation to write the trace data to.
   * @param openingData A record to mark the start of a trace (or null)
   * @param closingData A record to mark the end of a trace (or null)
   * 
   * @throws IOException if an I/O error occurs during writing the trace data, though the TraceWriter may elect to ignore errors, see the TraceWriter class for further details
   */
  public synchronized void writeOutTrace(TraceWriter trcWriter, byte[] openingData, byte[] closingData) throws IOException {
    // Set before the pause so that new appends and metadata writes are dropped while the
    // sub-buffers are read. An append already past the dumpingTrace check waits for this lock;
    // the 100 ms sleep gives ThreadSafeTraceBuffer's copies, made outside it, time to finish.
    // The flag is cleared again even if the writer fails.
    dumpingTrace = true;
    try {
		Thread.sleep(100);      		  
	} catch (InterruptedException ie) {}
		  
	try {
	  synchronized (trcWriter) {
		trcWriter.startTrace();
		if (openingData != null) {
			trcWriter.write(openingData, openingData.length);
		}
		byte[] metaData = trcMetaData.toByteArray();
		trcWriter.write(metaData, metaData.length);
		// Dump the oldest trace buffer first
		int j = curBuf + 1;
		// The sub-buffer after curBuf holds the oldest entries. With curBuf at 3, the order is 0, 1,
		// 2, 3, so the active buffer is written last.
		if (j == NUM_BUFS) {
			j = 0;
		}
	    
		// Each sub-buffer is written only up to its used length, never its full size.
		for (int i = 0; i < NUM_BUFS; i++) {
		  // pass through pointer to buffer, together with the length used so far
		  trcWriter.write(trcBuffers[j], trcBufUsed[j]);
		  if (++j == NUM_BUFS) {
			  j = 0;
		  }
		}
		if (closingData != null) {
			trcWriter.write(closingData, closingData.length);
		}
		trcWriter.endTrace();
	  }
	} finally {
	  dumpingTrace = false;
	}
  }
  
  /**
   * Appends a trace entry to this trace buffer, unless the trace is currently being dumped.  The current trace buffer
   * is changed if it doesn't have sufficient space to hold the trace entry.  
   * 
   * @param record A byte array containing the trace record to be stored in the buffer
   * @param offset The offset through the record byte array to begin reading data from
   * @param length The length of the trace record in the record byte array to be written to the buffer 
   */
  public synchronized void appendTraceEntry(byte[] record, int offset, int length) {
	  if (!dumpingTrace) {
			  int writePtr = locateSpace(length);
			  writeEntry(writePtr, record, offset, length);
	  }
  }
  
  /** 
   * Store some metadata within the trace buffer
   * 
   * @param record The byte array
   * @param offset The offset into the buffer
   * @param length The length of data in bytes
   */
  public void appendTraceMetaData(byte[] record, int offset, int length) {
	  if (!dumpingTrace) {
		  trcMetaData.write(record, offset, length);
	  }
  }
  
  public void resetMetaData() {
	  if (!dumpingTrace) {
		  trcMetaData.reset();
	  }
  }

  /**
   * Reserves length bytes before the copy. If they don't fit, it moves to the next sub-buffer. The
   * returned position is curBuf * size plus the offset within curBuf, so writeEntry copies into the
   * sub-buffer reserved here even if another thread has moved curBuf on since. A record longer
   * than a sub-buffer gets -1 and is dropped.
   */
  protected int locateSpace(int length) {
	  if (length > size) {
		  return -1;
	  }
	  // Find a block of space to write the record
	  int spc = size - trcBufUsed[curBuf];
	  if (length > spc) {
		  incBuffer();	    	  
	  }
	  int writePtr = trcBufUsed[curBuf];
	  trcBufUsed[curBuf] += length;
	  return curBuf * size + writePtr;
  }

  protected void writeEntry(int writePtr, byte[] record, int offset, int length) {
	  if (writePtr >= 0) {
		  System.arraycopy(record, offset, trcBuffers[writePtr / size], writePtr % size, length);
	  }
  }
  
  private void incBuffer() {
	  // Swap out to the new buffer
	  curBuf++;
	  if (curBuf > (NUM_BUFS - 1)) {
		  curBuf = 0;
	  }
	  // Reusing a sub-buffer discards its older entries by resetting its used count. The old bytes
	  // are simply overwritten as new entries arrive.
	  trcBufUsed[curBuf] = 0;
  }
}
