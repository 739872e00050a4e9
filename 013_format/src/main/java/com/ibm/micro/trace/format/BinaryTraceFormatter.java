package com.ibm.micro.trace.format;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

/**
 * Formatter for binary trace. This class takes the binary trace records and formats
 * these into their readable form. The class makes use of <code>TracePoint</code> and
 * <code>TraceResource</code> to get at the trace resource information.
 */
public class BinaryTraceFormatter {

	// The trace resources for the trace records to be formatted.
	private TraceResource trcPoints;
	
	// The binary trace log to be formatted
	private InputStream inStream;
	
	// The output which the formatted trace should be written to.
	private OutputStreamWriter outStream;

	/**
	 * Set means the column header row is written before the next trace record. A type 2 meta
	 * record sets it again, so each trace section gets its own header.
	 */
	private boolean firstRecord = true;
	
	// Reference to the exeption thrown during formatting
	private IOException formatException = null;
	
	//This counter stores the version of the trace
	private int traceVersion = 100;

	/**
	 * Constructor for BinaryTraceFormatter.
	 * @param theTrcPoints the available trace resources that detail the binary trace.
	 * @param theInStream the stream the contains the binary trace.
	 * @param theOutStream the stream the formatted trace data should be written to.
	 */
	public BinaryTraceFormatter(TraceResource theTrcPoints,
								InputStream theInStream,
								OutputStreamWriter theOutStream) {			
		trcPoints  = theTrcPoints;
		inStream   = theInStream;
		outStream  = theOutStream;
	}

	/**
	 * Constructor for BinaryTraceFormatter.
	 * @param theTrcPoints the available trace resources that detail the binary trace.
	 * @param theInFile the binary trace file.
	 * @param theOutFile the file to write formatted trace to.
	 * @exception java.io.IOException failed to open the output file.
	 * @exception java.io.FileNotFoundException one of the specified files could not be found.
	 */
	public BinaryTraceFormatter(TraceResource theTrcPoints,
								File theInFile,
								File theOutFile)
								 throws IOException,FileNotFoundException {
		// The output file is opened in append mode, so formatting into an existing file adds to it
		// rather than replacing it.
		this(theTrcPoints,
			 new FileInputStream(theInFile),
			 new FileWriter(theOutFile.getCanonicalPath(),true));
	}

	/** 
	 * Format the trace records, and write the results to the output stream.
	 * @exception java.io.IOException if an error occurs during the formatting.
	 */
	public void format() throws IOException {								
		// Create an anonymous subclass of BinaryTraceParser to format the logs
		BinaryTraceParser parser = new BinaryTraceParser(inStream) {
			// Called by the parser once per trace record. It cannot throw IOException, so the
			// first one is kept in formatException and thrown by format() after parsing ends.
			// Later ones are dropped.
			public void nextRecord() {
				
				TracePoint tracePoint = null;
				
				try {
					// If the firstRecord flag is set then write the header to 
					// the formatted trace output stream and reset the flag.
					if (firstRecord) {
						// These widths must match the widths used for each record field below, or
						// the columns no longer line up.
						writeAndPad("TIMESTAMP",15);
						writeAndPad("TRACE_ID",9);
						writeAndPad("TRACE_LVL",10);
						writeAndPad("THREAD_NAME",30);
						writeAndPad("THREAD_ID",12);
						writeAndPad("CALLING_CLASS",50);
						writeAndPad("LINE NO",8);
						writeAndPad("CALLER_HASH",14);
						writeAndPad("TRACE",0);
						firstRecord = false;
					}

					// Get the timestamp from the binary record and display.
					String timestamp = Long.toString(getTimestamp());
					writeAndPad(timestamp,15);

					// Get the trace ID from the binary record and get the corresponding TracePoint 
					// object. The description of the trace ID will be displayed later.
					String traceId = String.valueOf(getTraceId());
					// The table is keyed by the decimal string of the ID, e.g. "200". Unknown IDs
					// give null, which every use below allows for.
					tracePoint = trcPoints.getTracePoint(traceId);
					writeAndPad(traceId,9);

					// Get the level of the trace point and work out what to display.
					String lvl = "Unknown";
					if (tracePoint != null) {
						// Levels are single-bit values. Any other value, or a missing trace point,
						// leaves "Unknown".
						switch (tracePoint.getTraceLevel()) {	
							case 0:
								lvl="OFF";
								break;
							case 1:
								lvl="MIN";
								break;
							case 2:
								lvl="LVL1";
								break;
							case 4:
								lvl="LVL2";
								break;
							case 8:
								lvl="LVL3";
								break;
							case 16:
								lvl="LVL4";
								break;
							case 32:
								lvl="LVL5";
								break;
							case 64:
								lvl="MAX";
								break;
						}
					}
					writeAndPad(lvl,10);	
									
					// Get the thread name from the binary record and display.		
					String threadName = getThreadName();
					writeAndPad(threadName,30);
										
					// Get the thread ID from the binary record and display.			
					String tid = Integer.toString(getThreadId());
					writeAndPad(tid,12);
			
					// Get the calling class from the trace point
					if (tracePoint != null) {
						StringBuffer callerName = new StringBuffer();
						callerName.append(tracePoint.getSourceClassName());
						callerName.append('#');
						callerName.append(tracePoint.getSourceMethod());
						writeAndPad(callerName.toString(),50);
					} else {
						writeAndPad("Unknown",50);
					}
								
					// Get the line number
					if (tracePoint != null) {
						short lineNo = tracePoint.getSourceLineNumber();
						writeAndPad(String.valueOf(lineNo),8);
					} else {
						writeAndPad("Unknown",8);
					}

					// Get the caller instance and display.
					String caller = Integer.toString(getCallerInstance());
					// An instance value of 0 marks a call from static code.
					if (getCallerInstance() == 0) {
						writeAndPad("<static>",14);
					} else {
						writeAndPad(caller,14);
					}	
			
					// Get the inserts from the binary record and use these to format
					// the description for the trace ID to build the final trace to 
					// be displayed.
					Object[] inserts = getInserts();
					// Use the trace format message to try to build trace point description
					String msg = null;
					try {
						// With no trace point, getTemplate raises NullPointerException, which is
						// handled by the fallback below. That fallback also handles any
						// NullPointerException from TracePoint.format.
						msg = TracePoint.format(tracePoint.getTemplate(), inserts);
					} catch (NullPointerException npe) {
						if (tracePoint == null) {
							msg = new StringBuffer().append("Trace point ").append(traceId).append(" not found").toString();
						} else {
							msg = tracePoint.getTemplate();
							if (msg == null) {
								msg = new StringBuffer().append("Format message for trace point ").append(traceId).append(" not found").toString();
							}
						}
						
						// Append inserts to end of message
						msg = new StringBuffer().append(msg).append(". Inserts:").toString();
						if (inserts == null) {
							msg = new StringBuffer().append(msg).append("null").toString();
						} else {
							// Append all inserts (separated by ', ')
							for (int i = 0; i < inserts.length; i++) {
								// For a missing ID 999 with inserts "a" and "b", this builds
								// "Trace point 999 not found. Inserts:a, b".
								msg = new StringBuffer().append(msg).append(inserts[i]).toString();
								if (i != inserts.length-1) {
									msg = new StringBuffer().append(msg).append(", ").toString();
								}
							}
						}
					}

					// Display the formatted trace
					writeAndPad(msg,0);
				} catch (IOException ioe) {
					// Set the formatter exception if it hasn't been set already
					if (formatException == null) {
						// Only the first failure is reported. Formatting of later records still
						// continues.
						formatException = ioe;
					}
				}
			} // end of nextRecord() implementation
			public void nextMetaData() {
				try {
					// Get the trace ID from the binary record and determine if this is a meta record
					short traceId = getTraceId();
					
					// Meta IDs: 0 is the trace buffer, 1 a meta string, and 2 the version marker
					// that starts a new section. Other IDs are skipped without output.
					switch (traceId) {
						case 1:						
							String metaData = getMetaData();
							writeAndPad("Meta string  :" + metaData,0);
							break;
						case 0:						
							metaData = getMetaData();							
							writeAndPad("Trace buffer :" + metaData,0);
							break;
						case 2:						
							// Set before the separator is written, so the next trace record prints
							// the header again below it.
							firstRecord = true;
							// Display a separator to the formatted trace output stream
							writeAndPad("---------------------------------------------------------------------------------------------------------",0);
					
							metaData = getMetaData();
							try {
								// A version that is not a number becomes an IOException, kept like
								// any other formatting failure.
								traceVersion = Integer.parseInt(metaData);
							} catch (NumberFormatException nfe) {
								throw new IOException("ERROR Cannot determine trace version:" + metaData);
							} 
							writeAndPad("Trace version:" + metaData,0);
							break;
						default:
							break;
					}
				} catch (IOException ioe) {
					// Set the formatter exception if it hasn't been set already
					if (formatException == null) {
						formatException = ioe;
					}							
				}
			} // end of nextMetaData() implementation
		}; // end of parser

		// Parse the trace
		parser.parse();
		
		// If an exception was thrown during formatting then throw that now
		if (formatException != null) {
			// Output written before the failure has already been flushed and stays in place.
			throw formatException;
		}
	}
	
	/**
	 * Pads the field with spaces to the given width, then writes " | ". For example, ("42",5)
	 * gives "42" plus three spaces and " | ". Longer fields are not cut. A width of 0 ends the
	 * line instead. Each call flushes, so output so far survives a later failure.
	 */
	private void writeAndPad(String field, int width) throws IOException {			
		outStream.write(field);
		for (int i = field.length(); i < width; i++) {
			outStream.write(' ');
		}
		if (width == 0) {
			outStream.write('\n');
		} else {
			outStream.write(" | ");
		}
		outStream.flush();
	}
}
