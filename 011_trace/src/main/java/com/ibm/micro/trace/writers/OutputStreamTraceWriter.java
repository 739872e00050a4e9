/*
 * Sends trace records to a caller-supplied output stream, writing each record's leading bytes as
 * they arrive and flushing when tracing ends.
 */
package com.ibm.micro.trace.writers;

import com.ibm.micro.trace.core.TraceWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A trace writer that uses an <code>OutputStream</code> to 
 * write trace records.
 */
public class OutputStreamTraceWriter implements TraceWriter{
	
    private OutputStream traceOutStream;
	
    public OutputStreamTraceWriter(OutputStream theStream) {
        this.traceOutStream = theStream;
    }

    public void startTrace() throws IOException {
    }
	
    public void write(byte[] record, int length) throws IOException {
        // Only the first length bytes of record are written, so the buffer may be larger than the
        // record.
        traceOutStream.write(record,0,length);
    }
	
    public void endTrace() {
        try {
            // Flush failures are swallowed, so endTrace never throws; the stream is flushed but
            // not closed.
            traceOutStream.flush();
        } catch (IOException e) {
            // ignore
        }
    }
	
}
