package com.ibm.micro.trace.types;

import com.ibm.micro.trace.core.TraceDestination;
import com.ibm.micro.trace.core.TraceWriter;
import com.ibm.micro.trace.dests.TraceBuffer;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class BinaryThreadTrace extends BinaryTrace {

  /**
   * One buffer per thread, keyed weakly by the Thread object, so the entry can be dropped once the
   * thread is no longer referenced elsewhere. Lookups, puts and the dump's snapshot lock the map.
   */
  private Map threadTracker = Collections.synchronizedMap(new WeakHashMap());
  
  public BinaryThreadTrace(String traceName) {
    super(traceName, false);
  }

  public TraceDestination getTraceDestination() {
    Thread curThread = Thread.currentThread();
    
    TraceBuffer traceDest = (TraceBuffer) threadTracker.get(curThread);
    if (traceDest == null) {
      // A plain TraceBuffer is used because only the owning thread appends to it.
      traceDest = new TraceBuffer(curThread.getName());
      
      synchronized (threadTracker) {
        threadTracker.put(curThread, traceDest);
      }
    }
    return traceDest;
  }
  
  public void dumpTrace(TraceWriter writer) throws IOException {
    // Works on a snapshot of the buffers. Each thread's buffer is written as its own block with
    // its own name, start and end records.
    Object[] traceDests = threadTracker.values().toArray();
    
    for (int i=0; i< traceDests.length; i++) {
      TraceDestination traceDest = (TraceDestination) traceDests[i];
      
      String name = traceDest.getTraceName();
      if (name != null) {
        byte[] metaName = constructMetaDataRecord(META_NAME, name);
        traceDest.appendTraceMetaData(metaName, 0, metaName.length);
      }
      
      String[] metadata = traceDest.getMetaData();
      if (metadata != null) {
        for (int j=0; j<metadata.length; j++) {
          byte[] byteMetaData = constructMetaDataRecord(META_STRING, metadata[j]);
          traceDest.appendTraceMetaData(byteMetaData, 0, byteMetaData.length);
        }
      }

      byte[] openingData = constructMetaDataRecord(META_START_BUFFER, Integer.toString(BinaryTrace.BINARY_TRACE_VERSION));
      byte[] closingData = constructMetaDataRecord(META_END_BUFFER, "");
      
      try {
        traceDest.writeOutTrace(writer, openingData, closingData);
      } finally {
        // Clears this dump's meta data so the next dump does not repeat the name records, also
        // when the writer fails.
        traceDest.resetMetaData();
      }
    }
  }

}
