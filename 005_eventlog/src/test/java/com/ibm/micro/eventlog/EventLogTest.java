/*
 * Checks the event log end to end: messages built from a test catalog reach the console streams,
 * and a registered log destination can take their place. Both console streams are captured for
 * each test. Each test relies on the capture before it and on EventLog.close() after it, so no
 * output or destination state carries into the next test.
 */
package com.ibm.micro.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.micro.registry.RegistryException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EventLogTest {

    /**
     * Key "0" holds the catalog id TST, which prefixes message numbers in the output (TST10) and
     * names the catalog in the not-found text.
     */
    public static class Catalog extends ListResourceBundle {
        protected Object[][] getContents() {
            return new Object[][] { { "0", "TST" }, { "10", "Route {0} started on port {1}" }, { "11", "Queue {0} is full" } };
        }
    }

    /**
     * Lacks key "0", so the catalog has no id; the catalog test expects this to be reported as
     * EVL1000.
     */
    public static class NoIdCatalog extends ListResourceBundle {
        protected Object[][] getContents() {
            return new Object[][] { { "10", "text" } };
        }
    }

    /** A destination that keeps what it is given. */
    static class Kept implements LogDestination {
        /**
         * Each entry is the severity number and the formatted text, e.g. "2 TST11 Res Queue q2 is
         * full" for a warning. The exception is not recorded.
         */
        final List<String> messages = new ArrayList<String>();
        public String getName() { return "test.kept"; }
        public String getType() { return TYPE; }
        public void logMessage(int severity, String msg, long timeInMillis) { messages.add(severity + " " + msg); }
        public void logMessage(int severity, String msg, Throwable exception, long timeInMillis) { messages.add(severity + " " + msg); }
    }

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldOut;
    private PrintStream oldErr;

    @Before
    public void capture() {
        oldOut = System.out;
        oldErr = System.err;
        // JUnit makes a new instance for each test, so every test writes into fresh buffers.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(oldOut);
        System.setErr(oldErr);
        // Closing the event log after restoring the streams keeps one test's log state from
        // reaching the next.
        EventLog.close();
    }

    @Test
    public void messagesReachTheConsoleWithCatalogTextAndInserts() {
        ComponentLog log = new ComponentLog(new Catalog(), "Res");
        log.info(10, new Object[] { "r1", Integer.valueOf(1883) });
        // Informational messages go to standard output as severity, catalog id plus number,
        // resource name and text. Here {0} becomes r1 and {1} becomes 1883, with no digit
        // grouping.
        assertTrue(out.toString().contains(" INFO TST10 Res Route r1 started on port 1883"));

        EventLog.warning("TST", 11, "Other", new Object[] { "q1" });
        // Warnings go to standard error instead.
        assertTrue(err.toString().contains(" WARNING TST11 Other Queue q1 is full"));

        // a key the catalog lacks still names the key and the inserts
        log.info(999, new Object[] { "x" });
        assertTrue(out.toString().contains("TST999 Res Message 999 not found in catalog TST: x"));

        // an error whose caught exception has no cause: the message without a stack trace
        log.error(11, new Object[] { "q2" }, null);
        assertTrue(err.toString().contains(" ERROR TST11 Res Queue q2 is full"));

        // a catalog that is not registered
        EventLog.error("NONE", 2601, "Res");
        // An unknown catalog id is reported by the event log under its own EVL catalog, naming the
        // missing catalog and the message number.
        assertTrue(err.toString().contains(" ERROR EVL1002 EventLog Message catalog NONE is not registered; message 2601 "));
    }

    @Test
    public void catalogWithoutIdIsReported() {
        new ComponentLog(new NoIdCatalog(), "NoIdRes");
        assertTrue(err.toString().contains(" ERROR EVL1000 EventLog The message catalog of resource NoIdRes has no catalog id"));
    }

    @Test
    public void registeredDestinationBecomesCurrent() throws Exception {
        LogManager manager = LogManager.getInstance();
        Kept kept = new Kept();
        // The preferred name is set before registration, so registering a destination with that
        // name makes it current.
        manager.setPreferredDestination(kept.getName());
        LogRegistry registry = manager.getLogRegistry();
        registry.registerLogDestination(kept);
        try {
            new ComponentLog(new Catalog(), "Res").warning(11, new Object[] { "q2" });
            assertEquals(1, kept.messages.size());
            assertEquals("2 TST11 Res Queue q2 is full", kept.messages.get(0));
            // An empty error stream shows the warning reached only the destination, not the
            // console as well.
            assertEquals("", err.toString());
            try {
                registry.registerLogDestination(kept);
                fail("duplicate registration accepted");
            } catch (RegistryException expected) {
            }
        } finally {
            // Unregistering in finally returns later tests to console output even when an
            // assertion fails.
            registry.unregisterLogDestination(kept);
        }
    }
}
