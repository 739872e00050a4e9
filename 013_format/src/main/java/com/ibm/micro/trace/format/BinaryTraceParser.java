package com.ibm.micro.trace.format;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parser for binary trace. This class takes a stream containing binary trace output
 * and parses it. It calls {@link #nextRecord()} everytime a new trace record is read
 * and {@link #nextMetaData()} everytime a meta record is read. This allows subclasses
 * of <code>BinaryTraceParser</code> to extract and format trace records.
 */
public abstract class BinaryTraceParser {

	// The binary trace log to be parsed
	private InputStream traceStream;
	/**
	 * Selects which getters are allowed. Record getters throw IllegalStateException during a meta
	 * record, and getMetaData throws during a trace record.
	 */
	private int state;
	// States
	private static final int RECORD_STATE = 0;
	private static final int METADATA_STATE = 1;

	// The fields containing the current trace record.
	// timestamp
	private long timestamp;
	// trace ID
	private short traceId;
	// thread name
	private String threadName;
	// thread ID
	private int threadId;
	// caller instance
	private int callerInstance;
	// inserts
	private Object[] inserts;
	// meta data
	private String metaData;
	
	/**
	 * Constructor for BinaryTraceParser. 
	 * @param theTraceStream a stream on the binary trace log to be parsed.
	 */
	public BinaryTraceParser(InputStream theTraceStream) {	
		traceStream = theTraceStream;	
	}

	/**
	 * Parse the available trace records, calling {@link #nextRecord()} after each entry has been read.
	 */
	public void parse() {
		// Each record starts with an 8-byte timestamp and a 2-byte trace ID, both big-endian as
		// DataInputStream reads them.
		DataInputStream decoder = new DataInputStream(traceStream);
		
		// While there are still bytes left
		try {
			// The end of input is detected only through available(). A stream that reports 0
			// before its real end stops parsing early.
			while (decoder.available() > 0) {
				// A failure inside one record is printed and the loop goes on. At end of input
				// available() is then 0, so a truncated last record ends parsing without a
				// callback.
				try {
					// Read the timestamp
					timestamp = decoder.readLong();
					// Read the trace ID of the record
					traceId = decoder.readShort();			
					// Trace IDs above 199 are trace records, the rest are meta records
					if (traceId > 199 ) {
						state = RECORD_STATE;
					    parseTraceRecord(decoder);
						nextRecord();
					} else {
						state = METADATA_STATE;
						// Every meta ID is currently read the same way, as a single UTF string.
						switch (traceId) {
							default:
								parseMetaData(decoder);
								nextMetaData();
						}	 					
					} 
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}		
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	/**
	 * Parse a trace record
	 * @param decoder a stream on the binary trace log
	 * @exception java.io.IOException if an I/O error occurs whilst parsing the trace record.
	 */
	private void parseTraceRecord(DataInputStream decoder) throws IOException {
		// Read the thread name
		threadName = decoder.readUTF();
		// Read the thread ID
		threadId = decoder.readInt();	
		// Read the caller instance
		callerInstance = decoder.readInt();
		// Read the inserts
		short numInserts = decoder.readShort();
		// A count of zero or less gives null, not an empty array. Callers check for null.
		if (numInserts > 0) {
			inserts = new Object[numInserts];						
			for (int i=0; i < numInserts; i++) {						
				inserts[i] = decoder.readUTF();
			}
		} else {
			inserts = null;
		}
	}

	/**
	 * Parse a meta trace record
	 * @param decoder a stream on the binary trace log
	 * @exception java.io.IOException if an I/O error occurs whilst parsing the meta record.
	 */
	private void parseMetaData(DataInputStream decoder) throws IOException {
			// Assume that all trace meta records hold a single UTF string
				metaData = decoder.readUTF();	
	}

 	/** 
 	 * This method shall be called every time a new trace record is read from the
 	 * binary trace log. This needs to be overriden for correct functioning before
 	 * parse() is called.
 	 */
	public abstract void nextRecord();
	
	/** 
	 * This method shall be called every time a new meta record is read from the
	 * binary trace log. This needs to be overriden for correct functioning before
	 * parse() is called.
	 */
	public abstract void nextMetaData();

	/**
	 * Returns the value of the caller instance. The returned value is only valid until this
	 * method is next called.
	 * @return the caller instance.
	 * @exception IllegalStateException if this is a trace meta record.
	 */
	public int getCallerInstance() {
		
		// Record fields are overwritten by the next record, so values are only meaningful inside
		// nextRecord().
		if (state != RECORD_STATE){
			throw new IllegalStateException ("Not processing a record");	
		}
		
		return callerInstance;
	}

	/**
	 * Returns the inserts for the current trace record. The returned value is only valid until this
	 * method is next called.
	 * @return an array of the inserts for the current trace record. A null object reference is
	 * returned if no inserts are available for the current trace record.
	 */
	public Object[] getInserts() {
		
		if (state != RECORD_STATE){
			throw new IllegalStateException ("Not processing a record");
		}	
		return inserts;
	}

	/**
	 * Returns the ID of the thread that generated the current trace record. The returned value 
	 * is only valid until this method is next called.
	 * @return the thread ID for the current trace record.
	 */
	public int getThreadId()  {
		
		if (state != RECORD_STATE){
			throw new IllegalStateException ("Not processing a record");		
		}
		
		return threadId;
	}

	/**
	 * Returns the name of the thread that generated the current trace record. The returned
	 * value is only valid until this method is next called.
	 * @return the thread name for the current trace record.
	 */
	public String getThreadName() {
		
		if (state != RECORD_STATE){
			throw new IllegalStateException ("Not processing a record");
		}
		
		return threadName;
	}

	/**
	 * Returns the time the trace record was created, as read from the record.
	 * @return the timestamp for the current trace record. The returned
	 * value is only valid until this method is next called.
	 */
	public long getTimestamp() {
		// The timestamp and trace ID are read for both record kinds, so they have no state check.
		return timestamp;
	}

	/**
	 * Returns the trace ID for the current trace or trace meta record.
	 * @return the trace ID for the current trace record. The returned
	 * value is only valid until this method is next called.
	 */
	public short getTraceId() {
		return traceId;
	}

	/**
	 * Returns the meta data for the current meta record. 
	 * @return the meta data for the current trace record. The returned
	 * value is only valid until this method is next called.
	 */
	public String getMetaData() {
		
		if (state != METADATA_STATE){
			throw new IllegalStateException ("Not processing a meta data");
		}
		
		return metaData;
	}

	
}
