/*
 * Runs the command-line tools RDBDump, RDBClear and DB2eJavaCLP on broker folders under
 * target/tooltest. broker() builds each folder through RDBPersistenceTest.open, leaves one
 * subscription and one out mapping in it, and shuts the store down before a tool opens the same
 * database. It then hands the tool the broker name and data directory as its arguments. capture()
 * sends the tools' output into buffers, and restore puts back the saved System streams after each
 * test.
 */
package com.ibm.micro.persist.rdb;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

import com.ibm.micro.storage.Subscription;

/**
 * RDBDump, RDBClear and DB2eJavaCLP run on broker folders made under target/.
 */
public class ToolsTest {

	static final File DATA = new File("target/tooltest");

	/**
	 * The standard streams are saved when the test object is built, so restore can put them back
	 * whatever a test redirected.
	 */
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private final InputStream in = System.in;
	private ByteArrayOutputStream outText = new ByteArrayOutputStream();
	private ByteArrayOutputStream errText = new ByteArrayOutputStream();

	@After
	public void restore() {
		System.setOut(out);
		System.setErr(err);
		System.setIn(in);
	}

	/** Makes a broker folder whose tables hold one subscription. */
	private String[] broker(String name) throws Exception {
		File dataDir = new File(DATA, name);
		RDBPersistence rdb = RDBPersistenceTest.open(dataDir, name);
		// The static open does not empty tables, so a subscription left by an earlier run is
		// removed before one is added.
		rdb.removeSub("c1");
		rdb.putSub(new Subscription("c1", 1, "tool/topic", 1));
		rdb.addOutMapping("c1", 9, 1);
		// The store is shut down before the tool opens the same database itself.
		rdb.shutdown();
		return new String[] { name, dataDir.getPath() };
	}

	private void capture() {
		// Autoflush makes everything a tool prints reach the buffer before it is read.
		System.setOut(new PrintStream(outText, true));
		System.setErr(new PrintStream(errText, true));
	}

	@Test
	public void dumpListsTheRows() throws Exception {
		String[] args = broker("dump");
		capture();
		RDBDump.main(args);
		String text = outText.toString();
		assertTrue(text, text.contains("DUMP_SUBS") && text.contains("tool/topic"));
		assertTrue(text, text.contains("DUMP_MQTTOUTMAP") && text.contains("| 9 "));
		assertFalse(text, text.contains("ERROR"));
	}

	@Test
	public void clearDropsTheTables() throws Exception {
		String[] args = broker("clear");
		capture();
		RDBClear.main(args);
		// Counts the "deleted." messages, one for each of the eight tables.
		assertEquals(8, outText.toString().split("deleted\\.").length - 1);
		outText.reset();
		RDBDump.main(args);
		// After the clear, the dump reports each of the eight tables as possibly missing.
		assertEquals(8, outText.toString().split("Please check to see that the table exists").length - 1);
	}

	@Test
	public void promptRunsASelectAndAnUpdateFromStandardInput() throws Exception {
		String[] args = broker("clp");
		// The prompt reads these lines in order and stops at quit.
		System.setIn(new ByteArrayInputStream(("SELECT TOPIC, QOS FROM CLP_SUBS\n"
				+ "update CLP_SUBS set QOS = 2\nSELECT QOS FROM CLP_SUBS\nquit\n").getBytes()));
		capture();
		DB2eJavaCLP.main(args);
		String text = outText.toString();
		// (?s) lets .* cross lines, so the pattern checks the select, the update count and the
		// second select in order.
		assertTrue(text, text.matches("(?s).*tool/topic +1 .*Number of rows: 1.*1 rows updated.*\n2 .*Number of rows: 1.*"));
		assertFalse(text, text.contains("ERROR"));
	}

	@Test
	public void wrongArgumentsConfigurationOrPersistenceAreReported() throws Exception {
		capture();
		RDBDump.main(new String[] { "only" });
		assertTrue(errText.toString().contains("name and data directory were not specified"));

		errText.reset();
		DB2eJavaCLP.main(new String[] { "none", DATA.getPath() });
		assertTrue(errText.toString().contains("configuration file could not be found"));

		// A config naming a persistence other than rdb, which both tools must refuse without
		// deleting or prompting.
		RDBPersistenceTest.writeConfig(DATA, "other", "Other", RDBPersistenceTest.url(DATA));
		RDBClear.main(new String[] { "other", DATA.getPath() });
		DB2eJavaCLP.main(new String[] { "other", DATA.getPath() });
		String text = outText.toString();
		assertEquals(2, text.split("not using RDB persistence").length - 1);
		assertFalse(text, text.contains("deleted") || text.contains("CLP:>"));
	}
}
