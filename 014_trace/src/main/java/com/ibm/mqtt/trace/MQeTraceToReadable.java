package com.ibm.mqtt.trace;

import com.ibm.mqtt.MQe;
import com.ibm.mqtt.MQeTraceHandler;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A trace handler that outputs readable trace data (as opposed to binary format).
 * 
 * @see MQeTraceHandler
 */
public class MQeTraceToReadable implements MQeTraceHandler {

	/** The version of this class. */
	public static short[] version = { 2, 0, 0, 2 };

	private final static boolean DEBUG = false;
	private final static String groupSeparator = ":";

	private MQeTraceRenderer renderer;

	/**
	 * Creates a tracer with the specified renderer and stream.
	 * @param outStream the stream to output to.
	 * @param renderer the renderer to use.
	 */
	public MQeTraceToReadable(PrintStream outStream, MQeTraceRenderer renderer) {
		// The stream must be set before outputTitles, or the header line is lost.
		setOutputStream(outStream);
		setRenderer(renderer);
		outputTitles();
	}

	/**
	 * Creates a tracer with the default renderer and <code>System.out</code>.
	 */
	public MQeTraceToReadable() {
		this(System.out,new MQeTraceRenderer());
	}

	private void outputTitles() {
		// Header values match the string overload's parameters by position; failures are swallowed
		// so construction never fails on output.
		try {
			outputRecord(outStream
					,"Timestamp(ms)"
					,"Msg #"
					,"Thread.name"
					,"Thread.hash"
					, "This.class"
					,"This.hash"
					,"Groups"
					,"Message"
					,"SourceFile"
					,"Line#"
					,"Method"
					,"Date"
					);
		} catch (Exception e) {
		}
	}

	/**
	 * Changes the trace renderer.
	 * @param renderer the renderer to use.
	 */
	public void setRenderer(MQeTraceRenderer renderer) {
		this.renderer = renderer;
	}

	private boolean isOn = false;

	private final static String BLANK_TRACING_CLASS_NAME = "";

	/**
	 * Synchronized so records from concurrent threads are rendered and written one at a time. When
	 * isOn is false nothing is computed.
	 */
	private synchronized void traceFilteredMessage(Object selfReference, short messageNumber, long groups, Object[] inserts) {
		// Filtering takes place via isOn.
		if (isOn) {
			final long now = System.currentTimeMillis();

			// Thread.toString(), so this column holds more than the bare thread name.
			String threadName = Thread.currentThread().toString();
			int threadHashCode = Thread.currentThread().hashCode();
			String tracingClassName;
			int tracingInstanceHash;
			if (null == selfReference) {
				tracingClassName = BLANK_TRACING_CLASS_NAME;
				tracingInstanceHash = 0;
			} else {
				tracingClassName = selfReference.getClass().getName();
				tracingInstanceHash = selfReference.hashCode();
			}

			final String[] argsToOutput = convertInsertsToStrings(inserts);

			outputRecord(outStream,renderer, now, messageNumber, threadName, threadHashCode, tracingClassName, tracingInstanceHash, groups, argsToOutput);
		}
	}

	/**
	 * Convert all inserts into strings.  
	 * 
	 * If the last argument is a throwable then its stack trace is appended
	 * to its string entry.
	 */
	String[] convertInsertsToStrings(Object[] args) {
		int arrayLength = 0;
		// Null inserts give an empty result array; a null element renders as nothing.
		if (args == null) {
			arrayLength = 0;
		} else {
			arrayLength = args.length;
		}

		final String[] results = new String[arrayLength];

		for (int i = 0; i < arrayLength; i++) {
			if (null == args[i]) {
				results[i] = "";
			} else {
				results[i] = args[i].toString();
			}
		}

		if (arrayLength > 0) {
			// Only the last insert gets a stack trace; a Throwable elsewhere appears through
			// toString() alone. The appended trace makes the record span several lines.
			final Object possibleThrowable = args[arrayLength - 1];
			if (possibleThrowable != null && possibleThrowable instanceof Throwable) {
				StringBuffer buffer = new StringBuffer();
				final int i = arrayLength - 1;
				results[i] = buffer.append(results[i]).append("\n").append(throwableStackTrace((Throwable) possibleThrowable)).toString();
			}
		}
		return results;
	}

	/**
	 * The stream used for outputting the trace.
	 */
	private PrintStream outStream = null;

	/**
	 * Sets the output stream
	 * @param newStream is the new stream
	 */
	public void setOutputStream(PrintStream newStream) {
		this.outStream = newStream;
	}

	/**
	 * Outputs trace information to the specified stream using the provided renderer. 
	 * @param out the stream to write the trace information to.
	 * @param renderer the renderer to use.
	 * @param timeStampMilliSecs the number of milliseconds since the epoch.
	 * @param messageNumber is an indicator of the location in the source code where the event occured.
	 * @param threadName is thread being traced.
	 * @param threadHashCode is the hash code of the current thread. (the point at which the message occurred).
	 * @param tracingClassName is the class being traced.
	 * @param tracingInstanceHash is the hash code of the object being traced.
	 * @param groups is the <code>long</code> group bit mask of the trace event.
	 * @param inserts are any data items to be added to the trace event.
	 */
	static void outputRecord(
		PrintStream out,
		MQeTraceRenderer renderer,
		long timeStampMilliSecs,
		short messageNumber,
		String threadName,
		int threadHashCode,
		String tracingClassName,
		int tracingInstanceHash,
		long groups,
		String[] inserts) {
		MQeTracePoint currentTracePoint = null;
		String groupsString = null;

		// No renderer means no trace point, so groups show as hex of the caller's mask.
		if (null == renderer) {
			currentTracePoint = null;
			groupsString = MQe.byteToHex(MQe.longToByte(groups));
		} else {
			currentTracePoint = renderer.getTracePoint(messageNumber);
		}

		String renderedTraceString;
		String sourceModule;
		int sourceLineNumber;
		String sourceMethodName;

		// Without a trace point the inserts are listed raw, e.g. insert[0]="x" insert[1]="y".
		if (null == currentTracePoint) {
			renderedTraceString = "";
			for (int i = 0; i < inserts.length; i++)
				renderedTraceString = new StringBuffer().append(renderedTraceString).append(" insert[").append(Integer.toString(i)).append("]=\"").append(inserts[i]).append(
							"\"").toString();
			groupsString = MQe.byteToHex(MQe.longToByte(groups));
			sourceModule = "-";
			sourceLineNumber = -1;
			sourceMethodName = "-";
		} else {
			renderedTraceString = currentTracePoint.getMessage(inserts);
			sourceModule = currentTracePoint.getSourceClassName();
			sourceLineNumber = currentTracePoint.getSourceLineNumber();
			sourceMethodName = currentTracePoint.getSourceMethod();
			long tracePointGroupBitMask = currentTracePoint.getGroupsBitMask();
			// The trace point's own mask replaces the caller's groups, so the entry/exit test
			// below uses the renderer's mask whenever a trace point is found.
			groups = tracePointGroupBitMask;
			// Walks single bits from 1 upward, stopping past the highest set bit; the bitMask > 0
			// test ends the loop once the shift reaches the sign bit, so bit 63 is never named,
			// and a negative mask runs no iterations and yields "?". For a mask of 0x5, groups "1"
			// and "4" are looked up and joined as "nameA:nameB".
			for (long bitMask = 1L; bitMask > 0L && bitMask <= tracePointGroupBitMask; bitMask <<= 1) {
				if ((bitMask & tracePointGroupBitMask) != bitMask)
					continue;
				MQeTracePointGroup group = MQeTraceRenderer.getGroup(String.valueOf(bitMask));
				if (group != null)
					if (null == groupsString) {
						groupsString = group.getName();
					} else {
						groupsString = new StringBuffer().append(groupsString).append(groupSeparator).append(group.getName()).toString();
					}
			}
			// No known group found
			if (null == groupsString)
				groupsString = "?";
		}

		// Entry (0x4) or exit (0x8) trace points
		if ((groups & 0xcL) != 0x0l) {
			String preString;
			// If both entry and exit bits are set, the record is marked as an entry.
			if ((groups & 0x4L) != 0x0l)
				preString = "--> ";
			else
				preString = "<-- ";

			String className;
			// A real object's class name is never blank, so this only matches a null
			// selfReference; the trace point's source class ("-" without one) is shown instead.
			if (tracingClassName.equals(BLANK_TRACING_CLASS_NAME)) {
				className = sourceModule;
			} else {
				className = tracingClassName;
			}

			StringBuffer buf = new StringBuffer();
			buf.append(preString);
			buf.append(className);
			buf.append(groupSeparator);
			buf.append(sourceMethodName);
			buf.append(": ");
			buf.append(renderedTraceString);
			renderedTraceString = buf.toString();

		}

		Date myDate = new Date(timeStampMilliSecs);
		// A new formatter is built per record because DateFormat instances are not thread-safe and
		// this static method can run for several handlers at once. Uses the default locale.
		String readableTimeDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(myDate);
		
		outputRecord(
			out
			,String.valueOf(timeStampMilliSecs)
			,String.valueOf(messageNumber)
			,threadName
			,new StringBuffer().append("0x").append(MQe.byteToHex(MQe.longToByte(threadHashCode))).toString()
			,tracingClassName
			,new StringBuffer().append("0x").append(MQe.byteToHex(MQe.longToByte(tracingInstanceHash))).toString()
			,groupsString
			,renderedTraceString
			,sourceModule
			,String.valueOf(sourceLineNumber)
			,sourceMethodName
			,readableTimeDate
			);
	}
	
	private static GregorianCalendar myCalendar = new GregorianCalendar();

	/**
	 * Writes a record given the Strings.
	 */
	static void outputRecord(
		PrintStream out,
		String timeStampMilliSecs,
		String messageNumber,
		String threadName,
		String threadHashCode,
		String tracingClassName,
		String tracingInstanceHash,
		String groupsString,
		String renderedTraceString,
		String sourceModuleName,
		String sourceLineNumber,
		String sourceMethodName,
		String readableTimeDate
		) {

		// With no stream the record is dropped silently.
		if (out != null) {
			// Output fixed-width formatting
			int along = 0;
			StringBuffer output = new StringBuffer();
			output.append(String.valueOf(timeStampMilliSecs));
			along += 13;
			pad(output, along);
			output.append(" | ");

			output.append(messageNumber);
			along += 9;
			pad(output, along);
			output.append(" | ");

			output.append(groupsString);
			along += 20;
			pad(output, along);
			output.append(" | ");

			output.append(threadHashCode);
			along += 21;
			pad(output, along);
			output.append(" | ");

			output.append(tracingInstanceHash);
			along += 21;
			pad(output, along);
			output.append(" | ");

			output.append(renderedTraceString);
			along += 100;
			pad(output, along);
			output.append(" | ");		

			output.append(tracingClassName);
			along += 30;
			pad(output, along);
			output.append(" | ");

			output.append(threadName);
			along += 34;
			pad(output, along);
			output.append(" | ");

			output.append(sourceModuleName);
			along += 30;
			pad(output, along);
			output.append(" | ");
			
			output.append(sourceLineNumber);
			along += 8;
			pad(output, along);
			output.append(" | ");
			
			output.append(sourceMethodName);
			along += 60;
			pad(output, along);
			output.append(" | ");

			output.append(readableTimeDate);
			out.println(output.toString());

			// Flushed per record so output is visible immediately.
			out.flush();
		}
	}
	
	/**
	 * Pad this buffer (use spaces)  to get to at least <tt>padToWidth</tt> length.
	 * 
	 * e;g if called with <tt>padToWidth</tt> equal to 10 then the buffer will contain at least 10 characters.
	 */
	private static void pad(StringBuffer buf,int padToWidth) {
		while (buf.length()<padToWidth) {
			buf.append(' ');
		}
	}

	/**
	 * Returns a string containing the throwable stack trace and message (if any).
	 *@param t a throwable to strip into a string.
	 */
	String throwableStackTrace(Throwable t) {
		StringWriter collectedData = new StringWriter();
		PrintWriter collectedDataWriter = new PrintWriter(collectedData);
		t.printStackTrace(collectedDataWriter);
		return collectedData.toString();
	}

	/**
	 * Current filter in use
	 */
	private long currentFilter = 0;

	/**
	 * Changes the trace filter setting.
	 * @param newFilter the new filter setting
	 */
	public void setFilter(long newFilter) {
		// Only the switch between zero and non-zero changes isOn; records are not matched against
		// the filter's bits. isOn stays true if off() reports failure.
		if (currentFilter == 0x00l) {
			if (newFilter != 0x0l)
				isOn = on();
		} else if (newFilter == 0x00l) {
			boolean ok = off();
			if (ok)
				isOn = false;
		}
		currentFilter = newFilter;
	}

	/**
	 * Always succeeds here.
	 */
	synchronized boolean off() {
		boolean ok = true;
		return ok;
	}

	/**
	 * Always succeeds here.
	 */
	synchronized boolean on() {
		boolean ok = true;
		return ok;
	}

	/**
	 * Passes an empty array, never null.
	 */
	public void traceMessage(Object selfReference, short messageNumber, long groups) {
		traceFilteredMessage(selfReference, messageNumber, groups, new Object[0]);
	}

	public void traceMessage(Object selfReference, short messageNumber, long groups, Object insert1) {
		traceFilteredMessage(selfReference, messageNumber, groups, new Object[] { insert1 });
	}

	public void traceMessage(Object selfReference, short messageNumber, long groups, Object insert1, Object insert2) {
		traceFilteredMessage(selfReference, messageNumber, groups, new Object[] { insert1, insert2 });
	}

	public void traceMessage(Object selfReference, short messageNumber, long groups, Object insert1, Object insert2, Object insert3) {
		traceFilteredMessage(selfReference, messageNumber, groups, new Object[] { insert1, insert2, insert3 });
	}

	public void traceMessage(Object selfReference, short messageNumber, long groups, Object insert1, Object insert2, Object insert3, Object insert4) {
		traceFilteredMessage(selfReference, messageNumber, groups, new Object[] { insert1, insert2, insert3, insert4 });
	}
}
