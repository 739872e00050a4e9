package com.ibm.micro.trace.core;

import java.io.IOException;

/**
 * Abstract Trace object.
 * Concrete Trace implementors should extend this class.
 */
public abstract class AbstractTrace implements Trace {

  public static final short MAX_RESERVED_TRACE_ID = 199;
        
  /**
   * Identifiers for the meta data records.
   */
  public static final short META_NAME = 0;
  /**
   * These ids are written as the short that follows the timestamp in each meta data record.
   */
  public static final short META_STRING = 1;
  public static final short META_START_BUFFER = 2;
  public static final short META_END_BUFFER = 3;

  /**
   * Trace id of the records written by traceLogMessage. It is above MAX_RESERVED_TRACE_ID, so the
   * formatters read it as a trace record.
   */
  public static final short LOG_MESSAGE_TRACE_ID = Short.MAX_VALUE;
	
  /**
   * Starts at TRACE_LEVEL_MIN, so only tracepoints carrying the MIN bit are recorded until
   * setTraceLevel is called.
   */
  private byte trcLevel = TRACE_LEVEL_MIN;
  
  private String traceName;

  public AbstractTrace (String name) {
    traceName = name;
  }

  public void traceNoArgs(byte tpLevel, Object caller, short traceId) {
    // A tracepoint fires when its level shares any bit with the trace level. With trace level
    // TRACE_LEVEL_LVL1 (0x03), an LVL2 (0x04) tracepoint gives 0 and is skipped, while a MIN
    // (0x01) tracepoint fires.
    if ((trcLevel & tpLevel) > 0) {
      internalTrace(tpLevel, caller, traceId, null);
    }

  }
  public void traceOneArg(byte tpLevel, Object caller, short traceId, Object insert) {
    if ((trcLevel & tpLevel) > 0) {
      internalTrace(tpLevel, caller, traceId, new Object[] {insert});
    }
  }
  public void traceTwoArgs(byte tpLevel, Object caller, short traceId, Object insert1, Object insert2) {
    if ((trcLevel & tpLevel) > 0) {
      internalTrace(tpLevel, caller, traceId, new Object[] {insert1, insert2});
    }
  }
  public void traceThreeArgs(byte tpLevel, Object caller, short traceId, Object insert1, Object insert2, Object insert3) {
    if ((trcLevel & tpLevel) > 0) {
      internalTrace(tpLevel, caller, traceId, new Object[] {insert1, insert2, insert3});
    }
  }
  public void traceFourArgs(byte tpLevel, Object caller, short traceId, Object insert1, Object insert2, Object insert3, Object insert4) {
    if ((trcLevel & tpLevel) > 0) {
      internalTrace(tpLevel, caller, traceId, new Object[] {insert1, insert2, insert3, insert4});
    }
  }
  public void traceManyArgs(byte tpLevel, Object caller, short traceId, Object[] inserts) {
    if ((trcLevel & tpLevel) > 0) {
      internalTrace(tpLevel, caller, traceId, inserts);
    }
  }

  /**
   * Records the log message as a trace entry with id LOG_MESSAGE_TRACE_ID at level MIN. The inserts
   * are the name, the log level, the message, each parameter and, if given, the throwable. The
   * record carries its own time, so the timestamp is not stored.
   */
  public void traceLogMessage(String name, long timestamp, int level, String message, Object[] parameters, Throwable throwable) {
    if ((trcLevel & MIN) > 0) {
      int count = (parameters == null) ? 0 : parameters.length;
      Object[] inserts = new Object[3 + count + ((throwable == null) ? 0 : 1)];
      inserts[0] = name;
      inserts[1] = Integer.valueOf(level);
      inserts[2] = message;
      for (int i = 0; i < count; i++) {
        inserts[3 + i] = parameters[i];
      }
      if (throwable != null) {
        inserts[3 + count] = throwable;
      }
      internalTrace(MIN, null, LOG_MESSAGE_TRACE_ID, inserts);
    }
  }

  /**
   * A null record means encoding failed; it is dropped and nothing reaches the destination.
   */
  private void internalTrace(byte tpLevel, Object caller, short traceId, Object[] inserts) {
    byte[] record = constructRecord(tpLevel, caller, traceId, inserts);
    if (record != null) {
      TraceDestination t = getTraceDestination();
      t.appendTraceEntry(record, 0, record.length);
    }
  }

  /**
   * May return null, in which case internalTrace writes nothing.
   */
  public abstract byte[] constructRecord(byte tpLevel, Object caller, short traceId, Object[] inserts);
  public abstract byte[] constructMetaDataRecord(short metaId, String data);
  public abstract TraceDestination getTraceDestination();
  public abstract void dumpTrace(TraceWriter writer) throws IOException;
  
	/**
	 * Get the Name of this Trace.
	 * @return The name of this Trace
	 */
  public String getName() {
      return traceName;
  }
	
	/**
	 * Get the Level that this trace is currently set to.
	 * @return The level that this trace is currently set to.
	 */
  public byte getTraceLevel() {
      return trcLevel;
  }
	
	/**
	 * Set the Trace Level for this trace. Tracepoints only execute if they are for a
	 * trace level set on this trace.
	 * @param level The level to trace at.
	 */
  public void setTraceLevel(byte level) {
      trcLevel = level;
  }



}
