package com.ibm.micro.trace.core;

public interface Trace {

  /**
   * Single-bit masks. A tracepoint's level is tested against the trace level with a bitwise AND.
   */
  public static final byte OFF = (byte) 0x00;
  public static final byte MIN = (byte) 0x01;
  public static final byte LVL1 = (byte) 0x02;
  public static final byte LVL2 = (byte) 0x04;
  public static final byte LVL3 = (byte) 0x08;
  public static final byte LVL4 = (byte) 0x10;
  public static final byte LVL5 = (byte) 0x20;
  /**
   * The highest mask is 0x40, which keeps every combined level below 0x80. A byte with the top bit
   * set turns negative when widened to int, and the "> 0" test would then fail.
   */
  public static final byte MAX = (byte) 0x40;

  /**
   * Each level includes all lower bits. For example, TRACE_LEVEL_LVL2 = 0x01 | 0x02 | 0x04 = 0x07,
   * and TRACE_LEVEL_MAX = 0x7F.
   */
  public static final byte TRACE_LEVEL_OFF = (byte) OFF;
  public static final byte TRACE_LEVEL_MIN = (byte) (MIN);
  public static final byte TRACE_LEVEL_LVL1 = (byte) (MIN | LVL1);
  public static final byte TRACE_LEVEL_LVL2 = (byte) (TRACE_LEVEL_LVL1 | LVL2);
  public static final byte TRACE_LEVEL_LVL3 = (byte) (TRACE_LEVEL_LVL2 | LVL3);
  public static final byte TRACE_LEVEL_LVL4 = (byte) (TRACE_LEVEL_LVL3 | LVL4);
  public static final byte TRACE_LEVEL_LVL5 = (byte) (TRACE_LEVEL_LVL4 | LVL5);
  public static final byte TRACE_LEVEL_MAX = (byte) (TRACE_LEVEL_LVL5 | MAX);

  public abstract void traceNoArgs(byte tpLevel, Object caller, short traceId);

  public abstract void traceOneArg(byte tpLevel, Object caller, short traceId, Object insert);

  public abstract void traceTwoArgs(byte tpLevel, Object caller, short traceId, Object insert1, Object insert2);

  public abstract void traceThreeArgs(byte tpLevel, Object caller, short traceId, Object insert1, Object insert2, Object insert3);

  public abstract void traceFourArgs(byte tpLevel, Object caller, short traceId, Object insert1, Object insert2, Object insert3, Object insert4);

  public abstract void traceManyArgs(byte tpLevel, Object caller, short traceId, Object[] inserts);

  /**
   * Get the Name of this Trace.
   * 
   * @return The name of this Trace
   */
  public String getName();

  /**
   * Get the Level that this trace is currently set to.
   * 
   * @return The level that this trace is currently set to.
   */
  public byte getTraceLevel();

  /**
   * Set the Trace Level for this trace. Tracepoints only execute if they are for a trace level set on this trace.
   * 
   * @param level The level to trace at.
   */
  public void setTraceLevel(byte level);
}
