/*
 * Builds a small MQe binary trace file by hand and decodes it with MQeTraceFromBinaryFile and
 * MQeTraceRenderer. The test checks the header line, a PUBLISH record whose abbreviated class name
 * is expanded, a stop record in the INFO group, and the error for a missing file. decode captures
 * the decoder's output and System.err in one buffer and asserts the decoder's boolean result.
 */
package com.ibm.mqtt.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MQeTraceFromBinaryFileTest {

    /**
     * A length-prefixed ISO-8859-1 string: the length is in characters, which here equals bytes.
     */
    private static void ascii(DataOutputStream out, String s) throws Exception {
        out.writeShort(s.length());
        out.write(s.getBytes("ISO-8859-1"));
    }

    /**
     * Record layout: timestamp, message number, thread name, an int, class name, a second int,
     * insert count, then each insert as a character count followed by UTF-16BE bytes.
     */
    private static void record(DataOutputStream out, short msgNo, String className, String... inserts) throws Exception {
        out.writeLong(1000L);
        out.writeShort(msgNo);
        ascii(out, "main");
        out.writeInt(0x1234);
        ascii(out, className);
        out.writeInt(0xABCD);
        out.writeShort(inserts.length);
        for (String s : inserts) {
            out.writeShort(s.length());
            out.write(s.getBytes("UTF-16BE"));
        }
    }

    /**
     * Writes an MQe binary trace: header, a PUBLISH record with an abbreviated class name, footer.
     * The file stays in target/ as a sample for the decoder command.
     */
    private static File writeTrace() throws Exception {
        File file = new File("target/test-mqe.trc");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Read back as a signed int, the decoder prints this magic number as -17978438.
            out.writeInt(0xFEEDABBA);
            out.writeShort(1);
            for (int i = 0; i < 4; i++) {
                // Writes 2, 3, 4 and 5, which the header line shows as Version, Release,
                // Modification and Fix.
                out.writeShort(i + 2);
            }
            ascii(out, "sccs-1");
            out.writeLong(999L);
            // The "M:" prefix must come back expanded to com.ibm.mqtt.
            record(out, (short) -30020, "M:MqttBaseClient", "17", "1", "false");
            record(out, (short) -24001, "MT:MQeTraceToBinaryFile");
        }
        return file;
    }

    private static String decode(String fileName, boolean expectOk) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // System.err and the decoder's stream write to the same buffer, so error text appears in
        // the returned string.
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            MQeTraceFromBinaryFile decoder = new MQeTraceFromBinaryFile(new PrintStream(out, true, "UTF-8"), new MQeTraceRenderer());
            assertEquals(expectOk, decoder.decodeBinaryFile(fileName));
        } finally {
            System.setErr(err);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void binaryTraceFileIsDecoded() throws Exception {
        String text = decode(writeTrace().getPath(), true);
        String[] lines = text.split("\n");
        // One header line and one line for each of the two records.
        assertEquals(3, lines.length);
        assertTrue(lines[0].contains("MagicNumber=-17978438 FormatVersion=1 Version=2 Release=3 Modification=4 Fix=5 MQe.sccsid=sccs-1"));
        assertTrue(lines[1].contains("PUBLISH received msgid:17, QoS:1, Retained:false"));
        assertTrue(lines[1].contains("com.ibm.mqtt.MqttBaseClient"));
        // The int 0x1234 written in the record is printed as 16 hex digits.
        assertTrue(lines[1].contains("0x0000000000001234"));
        assertTrue(lines[2].contains("closed due to trace being stopped"));
        assertTrue(lines[2].contains("com.ibm.mqtt.trace.MQeTraceToBinaryFile"));
        assertTrue(lines[2].contains("INFO"));

        // the INFO group collects the points carrying the INFO bit
        new MQeTraceRenderer().loadResourceTable();
        assertTrue(MQeTraceRenderer.getGroup("2097152").contains((short) -24001));
        assertFalse(MQeTraceRenderer.getGroup("2097152").contains((short) -21300));
    }

    @Test
    public void missingFileIsReported() throws Exception {
        // A missing file makes decodeBinaryFile return false and print ERROR_FILE_DOES_NOT_EXIST.
        assertTrue(decode("target/no-such.trc", false).contains("ERROR_FILE_DOES_NOT_EXIST"));
    }
}
