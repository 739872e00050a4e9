/*
 * Starts two brokers on loopback ports 18850 and 18851 below a temporary folder. Each test builds
 * bridge properties, starts the Bridge singleton, and checks either what arrives at the target or
 * which message id a refused start carries. The static helpers and the dir field are shared with
 * the admin, manager and transformation tests, so their signatures and the property keys they
 * write must stay as they are. Each test ends by shutting down the singleton so the next test can
 * initialise it again.
 */
package com.ibm.micro.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.micro.Microbroker;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Routes of a bridge between two stand-in brokers on loopback.
 */
public class BridgeRouteTest {

	public static final int SOURCE_PORT = 18850;
	public static final int TARGET_PORT = 18851;
	/**
	 * Root of each broker's folder and of the bridge's data folder b; set by startBrokers or by a
	 * test that borrows these helpers.
	 */
	static File dir;
	static Microbroker source;
	static Microbroker target;

	@BeforeClass
	public static void startBrokers() throws Exception {
		dir = Files.createTempDirectory("bridge").toFile();
		source = startBroker("src", SOURCE_PORT);
		target = startBroker("tgt", TARGET_PORT);
	}

	@AfterClass
	public static void stopBrokers() {
		source.stop();
		target.stop();
	}

	@After
	public void shutdownBridge() {
		Bridge.getBridge().shutdown();
	}

	static Microbroker startBroker(String name, int port) throws Exception {
		// Each broker gets a folder named after it, whose config file sets only the port.
		new File(dir, name).mkdirs();
		FileWriter cfg = new FileWriter(new File(new File(dir, name), Microbroker.CONFIG_FILE));
		cfg.write("Port=" + port + "\n");
		cfg.close();
		// The broker is given its name and the parent folder, and finds its config in dir/name.
		Microbroker broker = new Microbroker(name, dir.getPath());
		broker.start();
		return broker;
	}

	/** Two MQTT connections to the brokers and one route r0 from in/# at QoS 2. */
	public static Properties bridgeProperties(int sourcePort, int targetPort) {
		Properties p = new Properties();
		// Index 0 becomes connection src and index 1 becomes tgt; ports are stored as strings
		// because Properties values are read as strings.
		String[][] connections = { { "src", "" + sourcePort }, { "tgt", "" + targetPort } };
		for (int i = 0; i < 2; i++) {
			p.put("connection." + i + ".name", connections[i][0]);
			p.put("connection." + i + ".class", "MQTT");
			p.put("connection." + i + ".broker", "127.0.0.1");
			p.put("connection." + i + ".port", connections[i][1]);
			p.put("connection." + i + ".local", "false");
			p.put("connection." + i + ".clean", "true");
			p.put("connection." + i + ".keepAlive", "30");
		}
		p.put("route.0.name", "r0");
		p.put("route.0.source.connection", "src");
		p.put("route.0.target.connection", "tgt");
		// Route r0 subscribes to in/# on the source at QoS 2 and sets no target resource name, so
		// topics pass through unchanged unless a test adds one.
		p.put("route.0.source.resource.0.name", "in/#");
		p.put("route.0.source.resource.0.qos", "2");
		return p;
	}

	static Bridge startBridge(Properties p) throws BridgeException {
		Bridge bridge = Bridge.getBridge();
		// The name b fixes the data folder b that BridgeAdminTest reads bridge.properties from.
		bridge.setName("b");
		bridge.setDataDirectory(new File(dir, "b").getPath());
		// Properties are applied by initialise, which must run before start.
		bridge.initialise(p);
		bridge.start();
		return bridge;
	}

	/**
	 * Passing null for arrived works only for a client that never subscribes, because
	 * messageArrived adds to it.
	 */
	public static org.eclipse.paho.client.mqttv3.MqttClient client(int port, String id, final BlockingQueue<Object[]> arrived)
			throws Exception {
		org.eclipse.paho.client.mqttv3.MqttClient c = new org.eclipse.paho.client.mqttv3.MqttClient(
				"tcp://127.0.0.1:" + port, id, new MemoryPersistence());
		c.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
			}

			public void messageArrived(String topic, MqttMessage message) {
				arrived.add(new Object[] { topic, new String(message.getPayload(), StandardCharsets.ISO_8859_1), message.getQos() });
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		c.connect();
		return c;
	}

	@Test
	public void routeDeliversEachQosUnderTheTransformedTopic() throws Exception {
		Properties p = bridgeProperties(SOURCE_PORT, TARGET_PORT);
		p.put("transformation.0.name", "prefix");
		// A class value is the name the factory is registered under, which is the transformation's
		// class name.
		p.put("transformation.0.class", "com.ibm.micro.bridge.transformation.AddPrefixToResourceName");
		p.put("transformation.1.name", "suffix");
		p.put("transformation.1.class", "com.ibm.micro.bridge.transformation.AddSuffixToResourceName");
		// Transformations run in index order: in/a becomes out/in/a after the prefix, then
		// out/in/a/x after the suffix.
		p.put("route.0.transformation.0.name", "prefix");
		p.put("route.0.transformation.0.input", "out/");
		p.put("route.0.transformation.1.name", "suffix");
		p.put("route.0.transformation.1.input", "/x");
		startBridge(p);

		BlockingQueue<Object[]> arrived = new LinkedBlockingQueue<Object[]>();
		org.eclipse.paho.client.mqttv3.MqttClient sub = client(TARGET_PORT, "sub", arrived);
		// With the subscription and the source both at QoS 2, MQTT delivers each message at its
		// publish QoS, so 0, 1 and 2 each come back unchanged.
		sub.subscribe("#", 2);
		org.eclipse.paho.client.mqttv3.MqttClient pub = client(SOURCE_PORT, "pub", null);
		try {
			for (int qos = 0; qos <= 2; qos++) {
				pub.publish("in/a", ("m" + qos).getBytes(), qos, false);
				Object[] got = arrived.poll(5, TimeUnit.SECONDS);
				assertNotNull("nothing forwarded at QoS " + qos, got);
				assertEquals("out/in/a/x", got[0]);
				assertEquals("m" + qos, got[1]);
				assertEquals(qos, got[2]);
			}
		} finally {
			pub.disconnect();
			sub.disconnect();
		}
	}

	@Test
	public void sourceAndTargetOnOneConnectionIsRefused() throws Exception {
		Properties p = bridgeProperties(SOURCE_PORT, TARGET_PORT);
		p.put("route.0.target.connection", "src");
		// Pointing the target at src is refused with id 3600, and the formatted text names src.
		assertStartFails(p, 3600L, "src");
	}

	@Test
	public void unknownConnectionClassIsRefused() throws Exception {
		Properties p = bridgeProperties(SOURCE_PORT, TARGET_PORT);
		p.put("connection.1.class", "FOO");
		// An unknown class FOO is refused with the same id, and the text names FOO.
		assertStartFails(p, 3600L, "FOO");
	}

	@Test
	public void undefinedAdminConnectionIsLoggedAndTheBridgeStarts() throws Exception {
		Properties p = bridgeProperties(SOURCE_PORT, TARGET_PORT);
		// The test passes if startBridge throws nothing, even though the admin connection names no
		// defined connection.
		p.put("admin.connection", "nosuch");
		p.put("admin.username", "u");
		p.put("admin.password", "p");
		startBridge(p);
	}

	@Test
	public void brokerDownAtStartFails() throws Exception {
		// Port 18852 has no broker, so start fails with id 2041 and the text names the port.
		assertStartFails(bridgeProperties(SOURCE_PORT, 18852), 2041L, "18852");
	}

	static void assertStartFails(Properties p, long msgId, String named) {
		try {
			startBridge(p);
			fail("bridge started");
		} catch (BridgeException e) {
			assertEquals(msgId, e.getMsgId());
			// The message is formatted with its inserts to check that the named value appears in
			// it.
			String text = Bridge.getBridge().getLog().formatMessage(e.getMsgId(), e.getInserts());
			assertTrue(text, text.contains(named));
		}
	}
}
