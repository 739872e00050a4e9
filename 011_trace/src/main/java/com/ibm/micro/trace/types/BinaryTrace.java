package com.ibm.micro.trace.types;

import com.ibm.micro.trace.core.AbstractTrace;
import com.ibm.micro.trace.core.TraceDestination;
import com.ibm.micro.trace.core.TraceWriter;
import com.ibm.micro.trace.dests.ThreadSafeTraceBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Trace implementation using common methods for creating and storing trace data in a backing trace buffer.
 * Extend this class to store specific types of data for example in fixed or variable size records.
 *
 */
public class BinaryTrace extends AbstractTrace {
	private TraceDestination traceBuffer;
	private static final int UTF_MAX_VALUE = 65535;
    protected static final int BINARY_TRACE_VERSION = 100;
	
  	/**
  	 * Creates a trace object that will store data in a trace destination.
  	 * 
  	 * @param traceName A unique name for this trace object (unique within the trace group)
  	 * @param createBuffer Whether to create a trace destination
  	 */	
	protected BinaryTrace(String traceName, boolean createBuffer) {
		super(traceName);
		if (createBuffer) {
		  // With createBuffer false, traceBuffer stays null. dumpTrace reaches the destination
		  // only through getTraceDestination(), which must then return one.
		  traceBuffer = new ThreadSafeTraceBuffer(traceName);
		}
	}
	
  	/**
  	 * Creates a trace object that will store data in a trace destination.
  	 * 
  	 * @param traceName A unique name for this trace object (unique within the trace group)
  	 */	
	public BinaryTrace(String traceName) {
		this(traceName, true);
	}
		
	/** 
	 * Construct a new trace record containing the time, trace point id, thread information,
	 * the caller's hash code and the trace inserts.
	 * <p>
	 * If the record cannot be encoded, null is returned and nothing needs to be saved in the trace
	 * buffer.
	 * <p>
	 * This method calls 'toString()' on each of the trace inserts as they
	 * are written to the trace record.
	 * 
	 * @param tpLevel The trace level of the trace point
	 * @param caller The object that is making this call. This object's hash code will be stored in the trace entry.  This parameter can be null.
	 * @param traceId The unique id for this trace point
	 * @param inserts A list of 'Object' objects to 'stringify' in the trace entry. This parameter can be null.
	 * @return An array of bytes containing the formatted trace record
	 */
	public byte[] constructRecord(byte tpLevel, Object caller, short traceId, Object[] inserts)
	{
  	    // Record layout: 8-byte time, 2-byte trace id, UTF thread name, 4-byte thread hash, 4-byte
  	    // caller hash, 2-byte insert count, then one UTF string per insert. For thread "main",
  	    // that is 8+2+(2+4)+4+4+2 = 26 bytes before the inserts.
  	    ByteArrayOutputStream record = new ByteArrayOutputStream(128);		
		DataOutputStream encoder = new DataOutputStream(record);
		try {
	        encoder.writeLong(System.currentTimeMillis());
	        encoder.writeShort(traceId);
			Thread curThread = Thread.currentThread();
	        encoder.writeUTF(curThread.getName());
	        encoder.writeInt(curThread.hashCode());
	        // A null caller is stored as hash 0, so the record layout stays fixed.
	        if (caller == null) 
	          encoder.writeInt(0);
	        else
	          encoder.writeInt(caller.hashCode());
	        
	        if (inserts != null)
	        {
	          // Only the low 16 bits of the array length are written.
	          encoder.writeShort(inserts.length);
	          String ins = null;
	          for (int i = 0; i < inserts.length; i++)
	          {
	            ins = null;
	            if (inserts[i] != null)
	            {
	            	ins = inserts[i].toString();
	            	// writeUTF caps the encoded form at 65535 bytes, not chars. A truncated string
	            	// with multi-byte chars can still exceed it, and the resulting IOException
	            	// makes the method return null.
	            	if (ins.length() > UTF_MAX_VALUE) {
	            		ins = ins.substring(0, UTF_MAX_VALUE);
	            	}
	            } else
	            {
	              // A null insert still writes a string, so the number of strings matches the
	              // count written above.
	              ins = "<null>";
	            }
	            encoder.writeUTF(ins);
	          }
	        } else
	        {
	          encoder.writeShort(0);
	        }
	        
	        // Flushed so every byte is in record before toByteArray().
	        encoder.flush();
	        
		} catch (IOException ioe) {
		    return null;	
		}
		return record.toByteArray();
	}

	/** 
	 * Construct a new meta data trace entry. 
	 * 
	 * @param metaId The meta data id
	 * @param data A short String containing the metadata 
	 * @return An array of bytes containing the formatted trace metadata record
	 */
	public byte[] constructMetaDataRecord(short metaId, String data) {
  	    // Metadata layout: 8-byte time, 2-byte id, UTF data. dumpTrace uses id 0 for the trace
  	    // name, 1 for destination metadata, 2 for the version and 3 for the closing record.
  	    ByteArrayOutputStream record = new ByteArrayOutputStream(40);		
		DataOutputStream encoder = new DataOutputStream(record);
		try {
	        encoder.writeLong(System.currentTimeMillis());
	        encoder.writeShort(metaId);
	        encoder.writeUTF(data);
		} catch (IOException ioe) {
		    return null;	
		}
		return record.toByteArray();
	}
	
	/** 
	 * Gets the buffer where trace records are stored.
	 * 
	 * @return The backing TraceDestination object.  
	 */	
	public TraceDestination getTraceDestination() {
		return traceBuffer;
	}	
	
	/**
	 * Processes the trace and writes it out to the TraceWriter supplied. The trace format is controlled by the
	 * implementation of the TraceWriter, which in turn relies on the output format of the supplied TraceBuffer.
	 * 
	 * @param writer A 'handle' to a TraceWriter implementation to do the actual writing.
	 * @throws IOException should an error occur.
	 */
	public void dumpTrace(TraceWriter writer) throws IOException {
		TraceDestination traceDest = getTraceDestination();
		
	    // Add the trace name itself to the meta-data
		String name = traceDest.getTraceName();
	    if (name != null) {
			// The name is appended on every dump. resetMetaData() below clears it again, so
			// repeated dumps don't accumulate copies.
			byte[] metaName = constructMetaDataRecord(META_NAME, name);
			traceDest.appendTraceMetaData(metaName, 0, metaName.length);
	    }

	    // Add any additional meta data supplied by the trace destination.
	    String[] metadata = traceDest.getMetaData();
        if (metadata != null) {
        	for (int j=0; j<metadata.length; j++) {
        		byte[] byteMetaData = constructMetaDataRecord(META_STRING, metadata[j]); 
        		traceDest.appendTraceMetaData(byteMetaData, 0, byteMetaData.length);
        	}
        }
		
        // Add the protocol version in
		byte[] openingData = constructMetaDataRecord(META_START_BUFFER, Integer.toString(BINARY_TRACE_VERSION));
		byte[] closingData = constructMetaDataRecord(META_END_BUFFER, "");
		
        // The version record is written before the metadata and the id 3 record after all
        // sub-buffers.
        try {
            traceDest.writeOutTrace(writer, openingData, closingData);
        } finally {
            // Clears all metadata in the destination, including any appended outside this method,
            // also when the writer fails.
            traceDest.resetMetaData();
        }
	}	
}
