/*
 * Tests trace buffers through TraceGroup and directly. One test checks that an oversized record is
 * dropped without stopping later records, for both a plain and a per-thread trace. Another checks
 * that a dump to a failing stream leaves tracing working. A third checks, on
 * ThreadSafeTraceBuffer, that a record written after a second reservation still lands in its own
 * reserved space.
 */
package com.ibm.micro.trace.dests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.micro.trace.core.Trace;
import com.ibm.micro.trace.types.TraceGroup;
import com.ibm.micro.trace.writers.OutputStreamTraceWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;

public class TraceBufferTest {

    /**
     * Decoded as ISO-8859-1 so every byte maps to one character.
     */
    private static String text(ByteArrayOutputStream out) throws Exception {
        return out.toString("ISO-8859-1");
    }

    /** A record longer than a sub-buffer is dropped; the caller goes on and later dumps work. */
    @Test
    public void recordLongerThanSubBufferIsDropped() throws Exception {
        TraceGroup group = new TraceGroup();
        Trace plain = group.newTrace("Plain");
        Trace perThread = group.newPerThreadTrace("PerThread");
        // 3000 characters is more than a sub-buffer holds, per the test's description.
        char[] big = new char[3000];
        Arrays.fill(big, 'x');
        for (Trace t : new Trace[] { plain, perThread }) {
            t.traceOneArg(Trace.MIN, this, (short) 602, new String(big));
            // The short record after the big one must still be recorded.
            t.traceOneArg(Trace.MIN, this, (short) 602, "after-" + t.getName());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        group.dumpTrace(out);
        String dump = text(out);
        assertTrue(dump.contains("after-Plain"));
        assertTrue(dump.contains("after-PerThread"));
        // No run of the oversized record's characters reaches the dump.
        assertFalse(dump.contains("xxxxxxxxxx"));
    }

    /** A dump whose writer fails leaves the trace recording: the next dump has the later entries. */
    @Test
    public void failedDumpLeavesTraceRecording() throws Exception {
        TraceGroup group = new TraceGroup();
        Trace plain = group.newTrace("Plain");
        OutputStream full = new OutputStream() {
            public void write(int b) throws IOException {
                // Every write fails, so the dump fails on its first byte.
                throw new IOException("No space left on device");
            }
        };
        try {
            group.dumpTrace(full);
            fail("the writer's IOException is passed on");
        } catch (IOException expected) {
        }
        plain.traceOneArg(Trace.MIN, this, (short) 602, "after-failed-dump");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        group.dumpTrace(out);
        String dump = text(out);
        assertTrue(dump.contains("after-failed-dump"));
        // one name record: the failed dump's is not kept
        assertTrue(dump.contains("Plain"));
        // Equal first and last positions mean "Plain" occurs exactly once.
        assertEquals(dump.indexOf("Plain"), dump.lastIndexOf("Plain"));
    }

    /** The copy goes to the sub-buffer reserved, even when the current one has moved on since. */
    @Test
    public void recordLandsInTheSubBufferReservedForIt() throws Exception {
        // A 400-byte buffer: two 60-byte records do not share a sub-buffer, per the comment below.
        ThreadSafeTraceBuffer buffer = new ThreadSafeTraceBuffer("b", 400);
        byte[] first = new byte[60];
        byte[] second = new byte[60];
        Arrays.fill(first, (byte) 'A');
        Arrays.fill(second, (byte) 'B');
        int firstPtr = buffer.locateSpace(first.length);
        int secondPtr = buffer.locateSpace(second.length); // does not fit: next sub-buffer
        // Writes happen after both reservations, so the first record must go to the earlier
        // sub-buffer, not the current one.
        buffer.writeEntry(firstPtr, first, 0, first.length);
        buffer.writeEntry(secondPtr, second, 0, second.length);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        buffer.writeOutTrace(new OutputStreamTraceWriter(out), null, null);
        char[] a = new char[60];
        char[] b = new char[60];
        Arrays.fill(a, 'A');
        Arrays.fill(b, 'B');
        // Only the raw bytes appear, A's then B's, because null is passed for the other two
        // arguments.
        assertEquals(new String(a) + new String(b), text(out));
    }
}
