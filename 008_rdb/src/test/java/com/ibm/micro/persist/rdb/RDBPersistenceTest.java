/*
 * Exercises RDBPersistence against an embedded Derby database. Each test writes a micro.cfg for a
 * named broker under target/rdbtest, initialises a store from it and empties that broker's tables.
 * It then calls the store's methods and reads rows back to check them. All brokers share one
 * database directory, and each broker's tables are told apart by the upper-cased broker name used
 * as a table prefix. The static writeConfig, url and open helpers are also used by ToolsTest to
 * build broker folders. The rdb field holds the open store so that tearDown can shut it down after
 * each test.
 */
package com.ibm.micro.persist.rdb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.mqisdp.queue.QueuedPubrel;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.PublicationPointer;
import com.ibm.micro.storage.PublicationRecipient;
import com.ibm.micro.storage.Subscription;

/**
 * RDBPersistence on an embedded Derby database under target/, one broker (table prefix) per test.
 */
public class RDBPersistenceTest {

	/**
	 * Parent of every broker folder made here, and of the shared Derby database at
	 * target/rdbtest/db.
	 */
	static final File DATA = new File("target/rdbtest");

	static {
		// Set in a static initialiser so the property is in place before any test loads the
		// embedded driver, keeping Derby's error log under target/.
		System.setProperty("derby.stream.error.file", "target/derby.log");
	}

	/** A publication id whose low half is negative as an int. */
	static final long ID = 0x1FFFFFFFFL;

	/**
	 * The store opened by the current test; a test that shuts it down itself sets this to null so
	 * tearDown does not shut it down twice.
	 */
	private RDBPersistence rdb;

	/**
	 * Writes &lt;dataDir&gt;/&lt;name&gt;/micro.cfg as the broker management writes it for rdb.
	 */
	static String writeConfig(File dataDir, String name, String persistence, String url) throws Exception {
		File dir = new File(dataDir, name);
		dir.mkdirs();
		Properties p = new Properties();
		p.setProperty("BrokerName", name);
		p.setProperty("PersistenceInterface", persistence);
		p.setProperty("RDB_Driver", "org.apache.derby.jdbc.EmbeddedDriver");
		// RDB_URL is left out when url is null, which is how
		// missingUrlIsReportedAsAConfigurationError provokes the configuration error.
		if (url != null) {
			p.setProperty("RDB_URL", url);
		}
		File cfg = new File(dir, "micro.cfg");
		try (OutputStream out = new FileOutputStream(cfg)) {
			p.store(out, null);
		}
		// The path is what BrokerProperties is built from, so the store reads driver and URL from
		// this file.
		return cfg.getPath();
	}

	static String url(File dataDir) {
		// create=true lets the first connection create the database and later ones just open it,
		// so every test and ToolsTest can share one path; DATA gives
		// jdbc:derby:<absolute>/target/rdbtest/db;create=true.
		return "jdbc:derby:" + new File(dataDir, "db").getAbsolutePath() + ";create=true";
	}

	static RDBPersistence open(File dataDir, String name) throws Exception {
		RDBPersistence rdb = new RDBPersistence();
		ComponentLog log = new ComponentLog(ResourceBundle.getBundle("com.ibm.micro.management.mgrmsgs"), "test");
		// The config file is written before initialise runs, so the store always reads the
		// settings just stored.
		rdb.initialise(new BrokerProperties(writeConfig(dataDir, name, "rdb.RDBPersistence", url(dataDir))), log, null);
		return rdb;
	}

	/** Opens the broker's tables, emptied of an earlier run's rows. */
	private RDBPersistence open(String name) throws Exception {
		// Assigned to the field first so tearDown closes the store even if the clean-up below
		// fails.
		rdb = open(DATA, name);
		// Table names are <NAME>_<table>: the broker "pubs" gives PUBS_PUBS, PUBS_CHUNKS,
		// PUBS_RECIPIENTS and PUBS_SUBS.
		for (String t : new String[] { "PUBS", "CHUNKS", "RECIPIENTS", "SUBS" }) {
			rdb.execute("DELETE FROM " + name.toUpperCase() + "_" + t);
		}
		// Wills, queued pubrels and MQTT id mappings are emptied here, because the DELETE loop
		// above does not reach them.
		rdb.clearWmqttPersistence();
		return rdb;
	}

	@After
	public void tearDown() throws Exception {
		if (rdb != null) {
			rdb.shutdown();
		}
	}

	@Test
	public void publicationsStoreInChunksWithTheirRecipients() throws Exception {
		open("pubs");
		// 70000 bytes with msg[i] = (byte) i cycles through every byte value, so a chunk stored
		// shifted or out of order would change the array read back.
		byte[] msg = new byte[70000];
		for (int i = 0; i < msg.length; i++) {
			msg[i] = (byte) i;
		}
		Publication pub = new Publication("origin", "a/b", msg, 2, true);
		// The low half of ID is negative as an int, so a round trip that kept only an int would
		// lose the id.
		pub.setID(ID);
		pub.addRecipient("c1", 1);
		pub.addRecipient("c2", 2);
		// Recipients read back as client:QoS:dup, so only c2 is expected to carry true.
		pub.setRecipientDup("c2");
		assertTrue(rdb.putPub(pub));

		Publication got = rdb.getPub(ID);
		assertArrayEquals(msg, got.msg);
		assertEquals("origin", got.getClientID());
		assertEquals("a/b", got.topic);
		assertEquals(2, got.QoS);
		assertTrue(got.retain);
		// A stored publication reads back disabled until enablePub is called.
		assertFalse(got.enabled);
		assertEquals("c1:1:false c2:2:true ", recipients(got.getRecipients()));

		assertTrue(rdb.enablePub(ID));
		assertTrue(rdb.removePubRetain(ID));
		// After these three calls c1 is marked dup, c3 joins with QoS 0 and no dup flag, and c2 is
		// gone: "c1:1:true c3:0:false ".
		assertTrue(rdb.setPubDup(ID, "c1"));
		assertTrue(rdb.addPubRecipient(ID, "c3", 0));
		assertTrue(rdb.removePubRecipient(ID, "c2"));
		got = rdb.getPub(ID);
		assertTrue(got.enabled);
		assertFalse(got.retain);
		assertEquals("c1:1:true c3:0:false ", recipients(got.getRecipients()));

		// With no argument getPub returns pointers to every stored publication; with a client id
		// it returns that client's recipient entries.
		Vector pointers = rdb.getPub();
		assertEquals(1, pointers.size());
		assertEquals(ID, ((PublicationPointer) pointers.get(0)).getID());
		PublicationRecipient pr = (PublicationRecipient) rdb.getPub("c3").get(0);
		assertEquals(ID, pr.pubID);
		// removePubRecipient(client) returns the ids of the publications the client was removed
		// from.
		assertEquals(Arrays.asList(Long.valueOf(ID)), rdb.removePubRecipient("c3"));
		assertTrue(rdb.getPub("c3").isEmpty());

		assertTrue(rdb.removePub(ID));
		assertNull(rdb.getPub(ID));
		// PUBS_CHUNKS already has no rows, which shows the chunks were deleted together with the
		// publication.
		assertEquals("0 rows updated.", new String(rdb.execute("DELETE FROM PUBS_CHUNKS")));
	}

	/**
	 * Joins each recipient as "client:QoS:dup " in enumeration order, the form the assertions
	 * compare against.
	 */
	private static String recipients(Enumeration e) {
		StringBuffer sb = new StringBuffer();
		while (e.hasMoreElements()) {
			PublicationRecipient pr = (PublicationRecipient) e.nextElement();
			sb.append(pr.clientID).append(':').append(pr.QoS).append(':').append(pr.dup).append(' ');
		}
		return sb.toString();
	}

	@Test
	public void subscriptionsReplaceAndRemove() throws Exception {
		open("subs");
		assertTrue(rdb.putSub(new Subscription("c1", 0, "a/+", ID)));
		// Same client and topic as the line above, so this replaces that row: QoS 0 with id ID
		// becomes QoS 2 with id 5, and three subscriptions remain.
		assertTrue(rdb.putSub(new Subscription("c1", 2, "a/+", 5)));
		assertTrue(rdb.putSub(new Subscription("c1", 1, "b/#", 6)));
		assertTrue(rdb.putSub(new Subscription("c2", 1, "b/#", 7)));
		Vector subs = rdb.getSub();
		assertEquals(3, subs.size());
		String all = "";
		for (Object o : subs) {
			Subscription s = (Subscription) o;
			all += s.client + " " + s.QoS + " " + s.topic + " " + s.id + ",";
		}
		// Row order is not assumed, so each expected entry is searched for in the joined text.
		assertTrue(all, all.contains("c1 2 a/+ 5,") && all.contains("c1 1 b/# 6,") && all.contains("c2 1 b/# 7,"));

		assertTrue(rdb.removeSub("c1", "a/+"));
		// Removing by client alone drops c1's remaining b/# subscription, leaving only c2.
		assertTrue(rdb.removeSub("c1"));
		subs = rdb.getSub();
		assertEquals(1, subs.size());
		assertEquals("c2", ((Subscription) subs.get(0)).client);
	}

	@Test
	public void mqttMessageIdMaps() throws Exception {
		open("maps");
		// A quote in the client id checks that the id reaches the database intact.
		assertTrue(rdb.addInMapping("c'1", 1, ID));
		assertTrue(rdb.addInMapping("c'1", 2, 8));
		// The pair (c'1, 2) is already mapped, so a second mapping for it is refused.
		assertFalse(rdb.addInMapping("c'1", 2, 9));
		assertEquals(ID, rdb.getInMapping("c'1", 1));
		assertEquals(ID, rdb.removeInMapping("c'1", 1));
		// -1 is the "no mapping" result.
		assertEquals(-1, rdb.getInMapping("c'1", 1));
		assertTrue(rdb.addInMapping("c'1", 3, 10));
		// both remaining mappings go, and that is success
		assertTrue(rdb.removeInMappings("c'1"));
		assertEquals(-1, rdb.getInMapping("c'1", 2));

		assertTrue(rdb.addOutMapping("c2", 11, ID));
		assertTrue(rdb.addOutMapping("c2", 12, 20));
		assertEquals(11, rdb.getOutMappingMsgId("c2", ID));
		assertEquals(20, rdb.getOutMappingPubId("c2", 12));
		assertEquals(2, rdb.getOutMappingMsgIds("c2").size());
		assertEquals(ID, rdb.removeOutMapping("c2", 11));
		assertEquals(-1, rdb.getOutMappingPubId("c2", 11));
		assertTrue(rdb.addOutMapping("c2", 13, 21));
		assertTrue(rdb.removeOutMappings("c2"));
		// With no out mappings left the result is null rather than an empty vector.
		assertNull(rdb.getOutMappingMsgIds("c2"));

		// a lookup that the database refuses (its connection is closed) finds no mapping
		rdb.shutdown();
		RDBPersistence closed = rdb;
		// Cleared so tearDown does not shut the store down a second time.
		rdb = null;
		assertEquals(-1, closed.removeInMapping("c'1", 2));
	}

	@Test
	public void willsAndQueuedPubrelsThenClear() throws Exception {
		open("wills");
		assertTrue(rdb.MQIsdpPutWill("c1", "will/old", "x".getBytes(), 0, false));
		// A second will for c1 replaces the first, so only will/c1 comes back.
		assertTrue(rdb.MQIsdpPutWill("c1", "will/c1", "gone".getBytes(), 1, true));
		// The will is returned enabled.
		Publication will = rdb.MQIsdpRemoveWill("c1");
		assertEquals("will/c1 gone 1 true true", will.topic + " " + new String(will.msg) + " " + will.QoS + " "
				+ will.retain + " " + will.enabled);
		assertNull(rdb.MQIsdpRemoveWill("c1"));

		QueuedPubrel q1 = new QueuedPubrel(null, "c1", 4);
		assertTrue(rdb.MQIsdpPutQueued(q1));
		// The same client and message id cannot be queued twice.
		assertFalse(rdb.MQIsdpPutQueued(q1));
		assertTrue(rdb.MQIsdpPutQueued(new QueuedPubrel(null, "c1", 5)));
		// Only q1 is marked dup, so only message id 4 reads back as dup.
		rdb.MQIsdpSetQueuedDup(q1);
		Vector queued = rdb.MQIsdpGetQueued("c1");
		assertEquals(2, queued.size());
		for (Object o : queued) {
			QueuedPubrel q = (QueuedPubrel) o;
			assertEquals("c1", q.clientID);
			assertEquals(q.msgID == 4, q.dup);
		}
		assertTrue(rdb.MQIsdpRemoveQueued(q1));
		// Removing an entry that is already gone reports false.
		assertFalse(rdb.MQIsdpRemoveQueued(q1));
		rdb.MQIsdpRemoveQueued("c1");
		assertTrue(rdb.MQIsdpGetQueued("c1").isEmpty());

		rdb.MQIsdpPutWill("c2", "w", null, 0, false);
		rdb.MQIsdpPutQueued(q1);
		rdb.addInMapping("c2", 1, 1);
		rdb.addOutMapping("c2", 1, 1);
		rdb.putSub(new Subscription("c2", 0, "t", 1));
		// q1 belongs to c1, which is why c1's queue is checked below.
		rdb.clearWmqttPersistence();
		assertNull(rdb.MQIsdpRemoveWill("c2"));
		assertTrue(rdb.MQIsdpGetQueued("c1").isEmpty());
		assertEquals(-1, rdb.getInMapping("c2", 1));
		assertNull(rdb.getOutMappingMsgIds("c2"));
		// clearWmqttPersistence empties wills, queued pubrels and both mappings, but the
		// subscription survives.
		assertEquals(1, rdb.getSub().size());
	}

	@Test
	public void secondInitialiseFindsTheTablesAndTheirRows() throws Exception {
		open("again");
		rdb.putSub(new Subscription("c1", 1, "kept", 1));
		rdb.shutdown();
		// The static open does not empty the tables, so the row put before the shutdown must still
		// be there; the field is reassigned so tearDown closes the new store.
		rdb = open(DATA, "again");
		assertEquals("kept", ((Subscription) rdb.getSub().get(0)).topic);
	}

	@Test
	public void executeAndDumps() throws Exception {
		open("dumps");
		Publication pub = new Publication("origin", "t/1", "hello".getBytes(), 1, false);
		pub.setID(3);
		rdb.putPub(pub);
		rdb.addInMapping("inclient", 1, 3);
		rdb.addOutMapping("outclient", 2, 3);

		String select = new String(rdb.execute("select CLIENTID, TOPIC from DUMPS_PUBS"));
		// execute renders query output as text with "| " before each column value.
		assertTrue(select, select.contains("| origin") && select.contains("| t/1"));
		assertEquals("1 rows updated.", new String(rdb.execute("UPDATE DUMPS_PUBS SET QOS = 0")));
		String refused = new String(rdb.execute("select NOPE from DUMPS_PUBS"));
		// A failing query comes back as error text rather than as an exception.
		assertTrue(refused, refused.startsWith("Error executing query 'select NOPE from DUMPS_PUBS': "));

		String dump = new String(rdb.dump());
		assertTrue(dump, dump.contains("DUMPS_MQTTINMAP") && dump.contains("inclient"));
		assertTrue(dump, dump.contains("DUMPS_MQTTOUTMAP") && dump.contains("outclient"));

		// The body shows up here only while the publication is disabled; after enablePub it no
		// longer does.
		String disabled = new String(rdb.dumpDisabledPubs());
		assertTrue(disabled, disabled.contains("hello"));
		rdb.enablePub(3);
		assertFalse(new String(rdb.dumpDisabledPubs()).contains("hello"));
	}

	@Test
	public void missingUrlIsReportedAsAConfigurationError() throws Exception {
		// Kept out of the rdb field, so tearDown has nothing to shut down for this test.
		RDBPersistence bad = new RDBPersistence();
		String cfg = writeConfig(DATA, "nourl", "rdb.RDBPersistence", null);
		try {
			bad.initialise(new BrokerProperties(cfg), null, null);
			fail();
		} catch (Exception e) {
			// Initialise fails with the message naming the missing RDB_URL setting.
			assertEquals("RDB_URL not found (check config file)", e.getMessage());
		}
	}
}
