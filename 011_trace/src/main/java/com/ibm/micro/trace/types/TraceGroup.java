package com.ibm.micro.trace.types;

import com.ibm.micro.trace.core.AbstractTrace;
import com.ibm.micro.trace.core.Trace;
import com.ibm.micro.trace.core.TraceWriter;
import com.ibm.micro.trace.writers.OutputStreamTraceWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A collection of traces.  A TraceGroup is a container of Trace objects that can be dumped or have their
 * trace levels changed in one go.
 * 
 */
public class TraceGroup {
    /**
     * Keyed by trace name, and the first trace registered under a name is the one kept.
     */
    private Hashtable traces = new Hashtable();
    private byte traceLevel = Trace.TRACE_LEVEL_MIN;

    /** 
     * Creates a new trace if one with that name does not exist.
     * @param traceName The name of the trace which is auto-assigned to the component where used.
     * @return A token to access trace methods.
     */
    public synchronized Trace newTrace(String traceName) {
        // An existing trace is returned unchanged, even if it is a per-thread trace, and its level
        // is not reset.
        Trace t = (Trace) traces.get(traceName);
        if (t == null) {
            t = new BinaryTrace(traceName);
            t.setTraceLevel(traceLevel);
            traces.put(traceName, t);
        }
        return t;
    }

    /** 
     * Creates a new per-thread trace if one with that name does not exist.
     * @param traceName The name of the trace which is auto-assigned to the component where used.
     * @return A token to access trace methods.
     */
    public synchronized Trace newPerThreadTrace(String traceName) {
        Trace t = (Trace) traces.get(traceName);
        if (t == null) {
            t = new BinaryThreadTrace(traceName);
            t.setTraceLevel(traceLevel);
            traces.put(traceName, t);
        }
        return t;
    }    
    
    /**
     * Removal is by name, so whatever trace is stored under that name is dropped.
     */
    public void disposeTrace(Trace traceObject) {
    	traces.remove(traceObject.getName());
    }

    /**
     * Dumps one or more traces contained in this trace group to the OutputStream in the default format.
     * @param traceOutStream The output stream to send the trace dump to (this method doesn't close it).
     */
    public void dumpTrace(OutputStream traceOutStream) throws IOException
    {
	OutputStreamTraceWriter traceWriter = new OutputStreamTraceWriter(traceOutStream);
	dumpTrace(traceWriter);
    }
    
    /**
     * Dumps one or more traces contained in this trace group to the file in the default format.
     * @param fileName The full path (incl. filename) where the trace should be dumped to.  Note that
     * if the intermediate directories do not exist, this call will fail!
     */
    public void dumpTrace(String fileName) throws IOException {
	// Append mode makes repeated dumps accumulate in the same file.
	FileOutputStream traceOutStream = new FileOutputStream(fileName, true); // append is enabled
	try {
	    dumpTrace(traceOutStream);
	} finally {
	    try {
	        // Close errors are ignored, so an exception from the dump itself is the one that
	        // propagates.
	        traceOutStream.close();
	    } catch (IOException ioe) {}
	}
    }

    /** 
     * Copies the in-memory trace entries to the specified writer. 
     * @param traceWriter The writer with which to record the current trace.
     */
    public void dumpTrace(TraceWriter traceWriter) throws IOException {
        // Locks the Hashtable, whose own put and remove synchronize on it, so the enumeration sees
        // no concurrent changes.
        synchronized (traces) {
            Enumeration trace_enum = traces.elements();
            while (trace_enum.hasMoreElements()) {
                // Every stored trace must extend AbstractTrace, or this cast throws
                // ClassCastException.
                AbstractTrace t = (AbstractTrace) trace_enum.nextElement();
                t.dumpTrace(traceWriter);
            }
        }
    }

    /** 
     * Sets the trace level of all traces in this trace group, and of traces created later.
     * @param theTraceLevel The required trace level.
     */
    public void setTraceLevel(byte theTraceLevel) {
        // Stored before the loop, so traces created afterwards by newTrace pick up the new level.
        traceLevel = theTraceLevel;
        synchronized (traces) {
            Enumeration trace_enum = traces.elements();
            while (trace_enum.hasMoreElements()) {
                Trace t = (Trace) trace_enum.nextElement();
                t.setTraceLevel(traceLevel);
            }
        }
    }
   
    /**
     * The trace level last set on this trace group.
     * 
     * @return the value of the trace level in this trace group.
     */
    public byte getTraceLevel() {
        return traceLevel;
    }

}
