/*
 * Runs the broker management service as its callers see it: an embedded Felix framework is started
 * with the ConfigAdmin bundle, the activator is started by hand, and the MicrobrokerManager
 * service is fetched through a ServiceTracker. The tests then drive the manager and check broker
 * folders, an MQTT round trip and messages written to standard error. All tests share one
 * framework, one manager, one temporary data folder and one captured error buffer, so each test
 * deletes the broker it creates.
 */
package com.ibm.micro.osgi;

import static org.junit.Assert.*;

import com.ibm.micro.management.MicrobrokerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.felix.framework.Felix;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The management service as its callers use it: the activator runs in an embedded
 * Felix with the real ConfigAdmin, and the tests call the MicrobrokerManager service.
 */
public class MicrobrokerManagementServiceTest {

	private static Felix felix;
	private static MicrobrokerManagementActivator activator;
	private static MicrobrokerManager manager;
	private static File dataDir;
	/**
	 * Collects everything written to standard error for the whole run and is never reset, so a
	 * text check can match output from an earlier test.
	 */
	private static ByteArrayOutputStream errors = new ByteArrayOutputStream();
	private static PrintStream originalErr = System.err;

	@BeforeClass
	public static void startFelix() throws Exception {
		dataDir = Files.createTempDirectory("mbm").toFile();
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(dataDir, "felix-cache").getPath());
		// The cache lives inside the temporary data folder and is cleaned the first time the
		// framework initialises.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// The test's own ConfigAdmin API classes are the ones the bundle uses
		config.put("org.osgi.framework.system.packages.extra", "org.osgi.service.cm;version=1.6.0");
		felix = new Felix(config);
		felix.start();
		BundleContext context = felix.getBundleContext();
		// The ConfigAdmin jar is found through one of its classes on the test classpath and
		// installed from that location.
		String configAdminJar = Class.forName("org.apache.felix.cm.PersistenceManager")
				.getProtectionDomain().getCodeSource().getLocation().toString();
		context.installBundle(configAdminJar).start();
		// Error output is redirected after the framework starts but before the activator starts,
		// so the activator's messages reach both the console and the buffer.
		System.setErr(new PrintStream(new TeeStream(originalErr, errors), true));
		activator = new MicrobrokerManagementActivator();
		activator.start(context);
		ServiceTracker tracker = new ServiceTracker(context, MicrobrokerManager.class.getName(), null);
		tracker.open();
		// Returns null if no service appears within 5000 ms, which fails the assertion.
		manager = (MicrobrokerManager) tracker.waitForService(5000);
		assertNotNull("MicrobrokerManager service registered", manager);
	}

	@AfterClass
	public static void stopFelix() throws Exception {
		// The activator was started directly rather than as a bundle, so it must be stopped
		// directly before the framework stops.
		activator.stop(felix.getBundleContext());
		felix.stop();
		felix.waitForStop(5000);
		System.setErr(originalErr);
	}

	@Test
	public void automaticStartGivesARunningBrokerThatClientsUse() throws Exception {
		manager.createBroker("mb1", "", dataDir.getPath(), false);
		File brokerDir = new File(dataDir, "mb1");
		File cfg = new File(brokerDir, "micro.cfg");
		Properties settings = new Properties();
		settings.load(Files.newInputStream(cfg.toPath()));
		assertEquals("mb1", settings.getProperty("BrokerName"));
		assertEquals("1883", settings.getProperty("Port"));
		// The client below connects on 18831, so the broker must have read this edited file rather
		// than the 1883 default.
		settings.setProperty("Port", "18831");
		try (OutputStream out = new FileOutputStream(cfg)) {
			settings.store(out, null);
		}
		waitFor(() -> manager.isBrokerCreated());
		assertFalse(manager.isBrokerRunning());

		// No startBroker call is made; the broker is expected to start on its own once automatic
		// start is set.
		manager.setAutomaticStart(true);
		waitFor(() -> manager.isBrokerRunning());

		MqttClient client = new MqttClient("tcp://127.0.0.1:18831", "c1", new MemoryPersistence());
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		client.setCallback(new MqttCallback() {
			public void messageArrived(String topic, MqttMessage message) {
				received.add(topic + " " + new String(message.getPayload()));
			}
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
			public void connectionLost(Throwable cause) {
			}
		});
		client.connect();
		client.subscribe("t/#", 1);
		client.publish("t/x", "hello".getBytes(), 1, false);
		// poll returns null after 5 seconds without a message, which fails the comparison.
		assertEquals("t/x hello", received.poll(5, TimeUnit.SECONDS));
		client.disconnect();
		client.close();

		manager.stopBroker("mb1");
		assertFalse(manager.isBrokerRunning());
		manager.deleteBroker("mb1");
		assertFalse(brokerDir.exists());
		assertFalse(manager.isBrokerCreated());
		// A deleted folder is expected to be renamed with a "mb1-" prefix, and exactly one such
		// folder must exist.
		File[] aside = dataDir.listFiles((dir, name) -> name.startsWith("mb1-"));
		assertEquals(1, aside.length);
	}

	@Test
	public void secondBrokerAndDeleteOfAnotherNameRefused() throws Exception {
		manager.createBroker("mb2", "", dataDir.getPath(), false);
		manager.createBroker("other", "", dataDir.getPath(), false);
		assertTrue(errors.toString().contains("MBM203"));
		assertFalse(new File(dataDir, "other").exists());
		// Any exception here fails the test, so deleting the refused name must succeed quietly and
		// leave mb2's configuration in place.
		manager.deleteBroker("other");
		assertTrue(new File(dataDir, "mb2/micro.cfg").exists());
		manager.deleteBroker("mb2");
		assertFalse(new File(dataDir, "mb2").exists());
	}

	@Test
	public void rdbPersistenceWithoutItsServiceIsRefused() throws Exception {
		manager.createBroker("mb3", "rdb.RDBPersistence", dataDir.getPath(), true);
		waitFor(() -> errors.toString().contains("MBM15"));
		assertTrue(errors.toString().contains("MBM201"));
		// The int constructor of ManagementException gives messages such as "Broker management
		// error 10" for MB_DB_PLUGIN_UNAVAILABLE, and this check searches for "error 10".
		assertTrue(errors.toString().contains("error " + com.ibm.micro.management.ManagementException.MB_DB_PLUGIN_UNAVAILABLE));
		assertFalse(manager.isBrokerRunning());
		manager.deleteBroker("mb3");
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks the condition up to 100 times, 50 ms apart, about 5 seconds in all, before the
		// final assertion.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Copies what is written to two streams. */
	private static class TeeStream extends OutputStream {
		private OutputStream first, second;

		TeeStream(OutputStream first, OutputStream second) {
			this.first = first;
			this.second = second;
		}

		/**
		 * Only the single-byte write is overridden, so each byte goes to both streams in the same
		 * order, and the lock keeps writes from different threads from interleaving between them.
		 */
		public synchronized void write(int b) throws java.io.IOException {
			first.write(b);
			second.write(b);
		}
	}
}
