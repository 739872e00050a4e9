/*
 * Lets several threads append to one trace buffer: only the call to locateSpace is locked on this
 * buffer, and writeEntry copies the record outside the lock.
 */
package com.ibm.micro.trace.dests;

public class ThreadSafeTraceBuffer extends TraceBuffer {

  public ThreadSafeTraceBuffer(String name) {
    super(name);
    
  }

  public ThreadSafeTraceBuffer(String name, int theSize) {
    super(name, theSize);
    
  }

  public void appendTraceEntry(byte[] record, int offset, int length) {
    // Records appended while a dump is in progress are discarded.
    if (!dumpingTrace) {
      int writePtr;
      
      synchronized(this) {
        writePtr = super.locateSpace(length);
      }
      
      super.writeEntry(writePtr, record, offset, length);
    }
  }

}
