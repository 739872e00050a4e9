/*
 * Starts two brokers and an embedded Felix framework with the ConfigAdmin bundle, then starts the
 * bridge management activator and uses the BridgeManager service it publishes. The test creates a
 * bridge, points its two connections at the brokers and turns on automatic start. It then checks
 * that a message published on one broker arrives on the other under a bridged/ prefix. Finally it
 * deletes the bridge and shuts everything down in reverse order.
 */
package com.ibm.micro.bridge.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.micro.Microbroker;
import com.ibm.micro.bridge.management.BridgeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The bridge management service in an embedded Felix with the real ConfigAdmin.
 */
public class BridgeManagementServiceTest {

	/**
	 * Each broker gets its own subdirectory under dir with a config file that sets only its port.
	 * The file is written and closed before the broker is constructed and started.
	 */
	static Microbroker broker(File dir, String name, int port) throws Exception {
		new File(dir, name).mkdirs();
		FileWriter cfg = new FileWriter(new File(new File(dir, name), Microbroker.CONFIG_FILE));
		cfg.write("Port=" + port + "\n");
		cfg.close();
		Microbroker broker = new Microbroker(name, dir.getPath());
		broker.start();
		return broker;
	}

	/**
	 * Connects with in-memory persistence and queues every arriving message as "topic payload",
	 * e.g. "bridged/bridge/t m0". The publisher passes null because it subscribes to nothing.
	 */
	static MqttClient client(int port, String id, final BlockingQueue<String> arrived) throws Exception {
		MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, id, new MemoryPersistence());
		c.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
			}

			public void messageArrived(String topic, MqttMessage message) {
				arrived.add(topic + " " + new String(message.getPayload()));
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		c.connect();
		return c;
	}

	@Test
	public void automaticStartThroughConfigAdminRunsTheBridge() throws Exception {
		File dir = Files.createTempDirectory("bms").toFile();
		Microbroker source = broker(dir, "s", 18855);
		Microbroker target = broker(dir, "t", 18856);
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(dir, "felix-cache").getPath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// Exports the ConfigAdmin package from the system bundle, so the installed ConfigAdmin
		// bundle and the activator loaded from the classpath share one service interface.
		config.put("org.osgi.framework.system.packages.extra", "org.osgi.service.cm;version=1.6.0");
		Felix felix = new Felix(config);
		felix.start();
		BundleContext context = felix.getBundleContext();
		// Installs the jar holding the Felix ConfigAdmin classes, found through the code source of
		// one of its classes.
		context.installBundle(Class.forName("org.apache.felix.cm.PersistenceManager").getProtectionDomain()
				.getCodeSource().getLocation().toString()).start();
		BridgeManagementActivator activator = new BridgeManagementActivator();
		// The activator runs with the framework's own context rather than as an installed bundle.
		activator.start(context);
		try {
			ServiceTracker tracker = new ServiceTracker(context, BridgeManager.class.getName(), null);
			tracker.open();
			BridgeManager manager = (BridgeManager) tracker.waitForService(5000);
			assertNotNull(manager);

			manager.createBridge("fb", dir.getPath(), false);
			File properties = new File(dir, "fb/bridge.properties");
			Properties p = new Properties();
			p.load(new java.io.FileInputStream(properties));
			// Connection 0 is pointed at the publishing broker and connection 1 at the subscribing
			// one, matching the ports used below.
			p.put("connection.0.port", "18855");
			p.put("connection.1.port", "18856");
			FileOutputStream out = new FileOutputStream(properties);
			p.store(out, null);
			out.close();
			manager.setAutomaticStart(true);

			BlockingQueue<String> arrived = new LinkedBlockingQueue<String>();
			MqttClient sub = client(18856, "sub", arrived);
			sub.subscribe("bridged/#", 1);
			MqttClient pub = client(18855, "pub", null);
			String got = null;
			// The bridge comes up after automatic start is set, and messages published before it
			// subscribes can be lost. The test therefore keeps publishing, up to 50 tries of 100
			// ms each (about 5 s), until one arrives.
			for (int i = 0; i < 50 && got == null; i++) {
				pub.publish("bridge/t", ("m" + i).getBytes(), 1, false);
				got = arrived.poll(100, TimeUnit.MILLISECONDS);
			}
			pub.disconnect();
			sub.disconnect();
			assertNotNull("nothing bridged", got);
			assertTrue(got, got.startsWith("bridged/bridge/t m"));

			manager.stopBridge("fb");
			manager.deleteBridge("fb");
			assertFalse(new File(dir, "fb").exists());
			// Deleting the bridge is expected to remove the fb directory and leave exactly one
			// entry whose name starts with fb-.
			assertEquals(1, dir.list((d, name) -> name.startsWith("fb-")).length);
		} finally {
			// Shutdown runs in reverse order of start-up: activator, framework (waiting up to 5
			// s), then both brokers.
			activator.stop(context);
			felix.stop();
			felix.waitForStop(5000);
			source.stop();
			target.stop();
		}
	}
}
