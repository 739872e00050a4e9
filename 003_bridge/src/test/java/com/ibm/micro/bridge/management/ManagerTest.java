/*
 * Runs the command-line Manager on a temporary data folder. Create writes a template
 * bridge.properties, the test overwrites it with BridgeRouteTest's route, start runs b1 and a
 * message on in/b is checked at the target, and delete removes b1's folder. The BridgeRouteTest
 * brokers and static folder are reused through its setup and teardown methods. A second test runs
 * Manager in a child JVM with the current class path and checks the usage text and exit code when
 * an argument is missing.
 */
package com.ibm.micro.bridge.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.micro.bridge.BridgeRouteTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line manager on a temporary data folder.
 */
public class ManagerTest {

	@BeforeClass
	public static void startBrokers() throws Exception {
		BridgeRouteTest.startBrokers();
	}

	@AfterClass
	public static void stopBrokers() {
		BridgeRouteTest.stopBrokers();
	}

	@Test
	public void createStartAndDelete() throws Exception {
		String base = new File(tempDir(), "data").getPath();
		Manager.main(new String[] { "-create", "-name=b1", "-datadir=" + base, "-autostart=false" });
		File properties = new File(base, "b1/bridge.properties");
		assertTrue(properties.exists());
		Properties template = new Properties();
		InputStream in = new java.io.FileInputStream(properties);
		template.load(in);
		in.close();
		assertEquals("MQTT", template.getProperty("connection.0.class"));

		FileOutputStream out = new FileOutputStream(properties);
		// The template is replaced by the two-connection route to the test brokers before -start
		// reads it.
		BridgeRouteTest.bridgeProperties(BridgeRouteTest.SOURCE_PORT, BridgeRouteTest.TARGET_PORT).store(out, null);
		out.close();
		Manager.main(new String[] { "-start", "-name=b1", "-datadir=" + base });
		try {
			// Starting the bridge creates its trace and dump folders.
			assertTrue(new File(base, "b1/trace").isDirectory());
			assertTrue(new File(base, "b1/dump").isDirectory());
			BlockingQueue<Object[]> arrived = new LinkedBlockingQueue<Object[]>();
			org.eclipse.paho.client.mqttv3.MqttClient sub = BridgeRouteTest.client(BridgeRouteTest.TARGET_PORT, "msub", arrived);
			// r0 sets no target name, so the message keeps its topic in/b at the target.
			sub.subscribe("in/#", 1);
			org.eclipse.paho.client.mqttv3.MqttClient pub = BridgeRouteTest.client(BridgeRouteTest.SOURCE_PORT, "mpub", null);
			pub.publish("in/b", "hello".getBytes(), 1, false);
			Object[] got = arrived.poll(5, TimeUnit.SECONDS);
			pub.disconnect();
			sub.disconnect();
			assertNotNull(got);
			assertEquals("in/b", got[0]);
			// stop() below stops b1, also after an operation on another name failed
			try {
				// b2 was never created, so the start fails; the finally block must still stop b1
				// through the same provider.
				BridgeManagerProvider.getInstance().startBridge("b2");
				fail("b2 started");
			} catch (BridgeManagementException e) {
			}
		} finally {
			BridgeManagerProvider.getInstance().stop();
		}

		Manager.main(new String[] { "-delete", "-name=b1", "-datadir=" + base });
		assertFalse(new File(base, "b1").exists());
		String[] left = new File(base).list();
		assertEquals(1, left.length);
		// Delete leaves one entry whose name begins with b1-; only the prefix is checked.
		assertTrue(left[0], left[0].startsWith("b1-"));
	}

	@Test
	public void missingNameOrOperationGivesUsage() throws Exception {
		String[][] cases = { { "-create" }, { "-name=b2" } };
		String[] missing = { "BGM10", "BGM11" };
		for (int i = 0; i < cases.length; i++) {
			// The command is the java executable, -cp, the class path, the main class, then the
			// case's arguments.
			String[] command = new String[4 + cases[i].length];
			command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
			command[1] = "-cp";
			command[2] = System.getProperty("java.class.path");
			command[3] = Manager.class.getName();
			System.arraycopy(cases[i], 0, command, 4, cases[i].length);
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			InputStream output = process.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			// All output is read before waitFor, so the child cannot block on a full pipe.
			output.transferTo(text);
			// A missing argument still exits with 0; -create alone must report BGM10 and -name=b2
			// alone BGM11.
			assertEquals(0, process.waitFor());
			assertTrue(text.toString(), text.toString().contains(missing[i]));
			assertTrue(text.toString(), text.toString().contains("Usage: Manager"));
		}
	}

	static File tempDir() throws Exception {
		return java.nio.file.Files.createTempDirectory("manager").toFile();
	}
}
