/*
 * Writes a trace through TraceGroup, dumps it to a file, and checks the text produced by
 * BridgeFormatTrace and MbFormatTrace. This covers inserts, a static caller, a trace level and an
 * unknown trace id. It also checks TracePoint.format on braces that are not placeholders, and the
 * errors and usage text BridgeFormatTrace prints for bad arguments. run() captures System.out and
 * restores both standard streams afterwards.
 */
package com.ibm.micro.trace.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.micro.trace.core.Trace;
import com.ibm.micro.trace.types.TraceGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatTraceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the tool and returns what it printed on System.out (System.err is dropped). */
    private static String run(Runnable tool) throws Exception {
        PrintStream old = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        // Error output is discarded so only System.out is returned.
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            tool.run();
        } finally {
            System.setOut(old);
            System.setErr(oldErr);
        }
        return out.toString("UTF-8");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** A trace written with TraceGroup (plain and per-thread) and dumped is formatted by both tools. */
    @Test
    public void writtenTraceIsFormattedWithItsInserts() throws Exception {
        TraceGroup group = new TraceGroup();
        // Level LVL2 lets the LVL2 record below be recorded, which the "LVL2" assertion relies on.
        group.setTraceLevel(Trace.TRACE_LEVEL_LVL2);
        Trace plain = group.newTrace("Plain");
        Trace bridge = group.newPerThreadTrace("BridgeTrace");
        plain.traceOneArg(Trace.MIN, this, (short) 602, "route1");
        bridge.traceTwoArgs(Trace.LVL2, this, (short) 1500, Integer.valueOf(1), Long.valueOf(42));
        // A null object is formatted as "<static>".
        bridge.traceFourArgs(Trace.MIN, null, (short) 200, "c1", "7", "1", "false");
        // Trace id 9999 is unknown to the formatter, so its row falls back to listing the inserts.
        bridge.traceTwoArgs(Trace.MIN, this, (short) 9999, "a", "b");
        File trc = new File(tmp.getRoot(), "x.trc");
        group.dumpTrace(trc.getPath());

        File out = new File(tmp.getRoot(), "bridge.txt");
        // The constructor itself reads the input and writes the output file.
        new BridgeFormatTrace(new String[] { "-i", trc.getPath(), "-o", out.getPath() });
        String bridgeText = read(out);
        assertTrue(bridgeText.contains("Trace buffer :Plain"));
        // A per-thread buffer is named after the thread that wrote to it.
        assertTrue(bridgeText.contains("Trace buffer :" + Thread.currentThread().getName()));
        assertTrue(bridgeText.contains("Bridge#void start()"));
        assertTrue(bridgeText.contains("Initialising route route1"));
        assertTrue(bridgeText.contains("LVL2"));
        assertTrue(bridgeText.contains("Handling QoS 1 message. MsgId:42"));
        assertTrue(bridgeText.contains("<static>"));
        // unknown trace id: the row still carries the inserts
        assertTrue(bridgeText.contains("Trace point 9999 not found. Inserts:a, b"));

        // MbFormatTrace is given no -o, and its output is taken from System.out.
        String mbText = run(() -> MbFormatTrace.main(new String[] { "-i", trc.getPath() }));
        assertTrue(mbText.contains("PUBLISH(C->B) ClientId:c1, MsgId:7, QoS:1, Duplicate:false"));
    }

    /** Text that is no placeholder, here "{{}", is written back as it is and the rest still filled. */
    @Test
    public void templateWithTwoOpeningBracesBeforeOneClosingIsFormatted() {
        assertEquals("x{{}y c1", TracePoint.format("x{{}y {0}", new Object[] { "c1" }));
    }

    @Test
    public void argumentErrorsPrintTheErrorAndUsage() throws Exception {
        String usage = BridgeFormatTrace.class.getName() + " -i <Input file> -o <Output file>";
        String noInput = run(() -> BridgeFormatTrace.main(new String[] { "-o", new File(tmp.getRoot(), "o").getPath() }));
        assertTrue(noInput.contains("ERROR: No Input file specified!"));
        assertTrue(noInput.contains(usage));

        // "-i" with no file is an argument count error, not a missing-input error.
        String count = run(() -> BridgeFormatTrace.main(new String[] { "-i" }));
        assertTrue(count.contains("ERROR: Incorrect number of arguments"));
        assertTrue(count.contains(usage));

        String missing = run(() -> BridgeFormatTrace.main(new String[] { "-i", new File(tmp.getRoot(), "none.trc").getPath() }));
        // A missing input file is reported as an IOException.
        assertTrue(missing.contains("ERROR: IOException whilst formatting."));
    }
}
