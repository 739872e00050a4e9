package com.ibm.micro.trace.core;

/**
 * This interface defines a facility for low overhead runtime tracing. 
 * The appropriate Trace methods should be invoked to output trace 
 * information. Trace level constants defined on this interface should
 * be used to specify the severity at which that trace should be written.
 *
 */
public interface Trace {
	/** Trace level OFF */ public static final byte OFF = 0x00;
	/** Trace level MIN */ public static final byte MIN = 0x01;
	/** Trace level 1 */ public static final byte LVL1 = 0x02;
	/** Trace level 2 */ public static final byte LVL2 = 0x04;
	/** Trace level 3 */ public static final byte LVL3 = 0x08;
	/** Trace level 4 */ public static final byte LVL4 = 0x10;
	/** Trace level 5 */ public static final byte LVL5 = 0x20;
	/** Trace level MAX */ public static final byte MAX = 0x40;
	
	/**
	 * The TRACE_LEVEL_ values are cumulative settings, while OFF through MAX above are single-bit
	 * flags. OFF is zero, so it shares no bit with any flag.
	 */
	public static final byte TRACE_LEVEL_OFF = OFF;
	public static final byte TRACE_LEVEL_MIN = MIN;
	/**
	 * Each TRACE_LEVEL_ value sets its own flag bit plus every lower one, so LVL1 is 0x03, LVL2 is
	 * 0x07 and LVL3 is 0x0F. ANDing a setting with any single flag at or below it gives a nonzero
	 * result, and with any flag above it gives zero.
	 */
	public static final byte TRACE_LEVEL_LVL1 = (byte)(MIN|LVL1);
	public static final byte TRACE_LEVEL_LVL2 = (byte)(MIN|LVL1|LVL2);
	public static final byte TRACE_LEVEL_LVL3 = (byte)(MIN|LVL1|LVL2|LVL3);
	public static final byte TRACE_LEVEL_LVL4 = (byte)(MIN|LVL1|LVL2|LVL3|LVL4);
	public static final byte TRACE_LEVEL_LVL5 = (byte)(MIN|LVL1|LVL2|LVL3|LVL4|LVL5);
	/**
	 * All seven flag bits together make 0x7F, the largest positive byte. Another bit would be
	 * 0x80, which turns the combined byte negative.
	 */
	public static final byte TRACE_LEVEL_MAX = (byte)(MIN|LVL1|LVL2|LVL3|LVL4|LVL5|MAX);
	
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
	 * Returns the current tracing level
	 * @return the current trace level
	 */
	public byte getTraceLevel();
	
	/**
	 * Sets the current tracing level
	 * @param level
	 */
	public void setTraceLevel(byte level);
}
