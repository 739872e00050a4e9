package com.ibm.micro.trace.core;

/**
 * This interface defines a facility for low overhead runtime tracing. 
 * The appropriate Trace methods should be invoked to output trace 
 * information. Trace level constants defined on this interface should
 * be used to specify the severity at which that trace should be written.
 *
 */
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
  public static final byte TRACE_LEVEL_OFF = OFF;
  public static final byte TRACE_LEVEL_MIN = MIN;
  public static final byte TRACE_LEVEL_LVL1 = (byte) (MIN | LVL1);
  public static final byte TRACE_LEVEL_LVL2 = (byte) (TRACE_LEVEL_LVL1 | LVL2);
  public static final byte TRACE_LEVEL_LVL3 = (byte) (TRACE_LEVEL_LVL2 | LVL3);
  public static final byte TRACE_LEVEL_LVL4 = (byte) (TRACE_LEVEL_LVL3 | LVL4);
  public static final byte TRACE_LEVEL_LVL5 = (byte) (TRACE_LEVEL_LVL4 | LVL5);
  public static final byte TRACE_LEVEL_MAX = (byte) (TRACE_LEVEL_LVL5 | MAX);

  /**
   * Trace the entry or exit point of a method, with no arguments
   * @param level
   * @param sourceClass
   * @param traceID
   */
  public void traceNoArgs(byte level, Object sourceClass, short traceID);

  /**
   * Trace the entry or exit point of a method, with one argument
   * @param level
   * @param sourceClass - the calling class
   * @param traceID
   * @param arg1
   */
  public void traceOneArg(byte level, Object sourceClass, short traceID, Object arg1);
  
  /**
   * Trace the entry or exit point of a method, with two arguments
   * @param level
   * @param sourceClass - the calling class
   * @param traceID
   * @param arg1
   * @param arg2
   */
  public void traceTwoArgs(byte level, Object sourceClass, short traceID, Object arg1, Object arg2);
  
  /**
   * Trace the entry or exit point of a method, with three arguments
   * @param level
   * @param sourceClass - the calling class
   * @param traceID
   * @param arg1
   * @param arg2
   * @param arg3
   */
  public void traceThreeArgs(byte level, Object sourceClass, short traceID, Object arg1, Object arg2, Object arg3);
  
  /**
   * Trace the entry or exit point of a method, with four arguments
   * @param level
   * @param sourceClass - the calling class
   * @param traceID
   * @param arg1
   * @param arg2
   * @param arg3
   * @param arg4
   */
  public void traceFourArgs(byte level, Object sourceClass, short traceID, Object arg1, Object arg2, Object arg3, Object arg4);
  
  /**
   * Trace the entry or exit point of a method, with many arguments.
   * 
   * @param level
   * @param sourceClass - the calling class
   * @param traceID
   * @param args - a single dimensional array of objects - each object
   * contains the trace data.
   */
  public void traceManyArgs(byte level, Object sourceClass, short traceID, Object[] args);

  /**
   * Trace one or more log messages as defined by the log service.
   * @param name
   * @param timestamp
   * @param level
   * @param message
   * @param parameters
   * @param throwable
   */
  public void traceLogMessage(String name, long timestamp, int level, String message, Object[] parameters, Throwable throwable);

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
