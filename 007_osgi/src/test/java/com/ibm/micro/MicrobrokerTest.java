package com.ibm.micro;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The broker's rules, through MQTT clients.
 */
public class MicrobrokerTest {

	private static final String URI = "tcp://127.0.0.1:18832";
	private Microbroker broker;
	private BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<MqttMessage>();

	@Before
	public void startBroker() throws Exception {
		File dataDir = Files.createTempDirectory("mb").toFile();
		new File(dataDir, "b").mkdir();
		try (Writer out = new FileWriter(new File(dataDir, "b/micro.cfg"))) {
			out.write("BrokerName=b\nPort=18832\n");
		}
		broker = new Microbroker("b", dataDir.getPath());
		broker.start();
	}

	@After
	public void stopBroker() {
		broker.stop();
	}

	@Test
	public void wildcardMatching() {
		assertTrue(Microbroker.matches("a/+/c", "a/b/c"));
		assertTrue(Microbroker.matches("a/#", "a"));
		assertTrue(Microbroker.matches("a/#", "a/b/c"));
		assertTrue(Microbroker.matches("+/+", "/b"));
		assertFalse(Microbroker.matches("a/+", "a/b/c"));
		assertFalse(Microbroker.matches("a/b", "a/b/c"));
		assertFalse(Microbroker.matches("#", "$SYS/x"));
		assertTrue(Microbroker.matches("$SYS/#", "$SYS/x"));
	}

	@Test
	public void qos1And2FlowsBothWaysAtTheLowerQos() throws Exception {
		MqttClient subscriber = client("sub", MqttConnectOptions.MQTT_VERSION_3_1, null);
		subscriber.subscribe("q/2", 2);
		subscriber.subscribe("q/+", 1);
		MqttClient publisher = client("pub", MqttConnectOptions.MQTT_VERSION_3_1_1, null);
		// a synchronous publish returns only when the flow (PUBACK, or PUBREC/PUBREL/PUBCOMP) ends
		publisher.publish("q/2", "two".getBytes(), 2, false);
		publisher.publish("q/1", "one".getBytes(), 1, false);
		// the subscriber's QoS 2 delivery completes on PUBREL, so the two may arrive in either order
		java.util.Map<String, Integer> qosByPayload = new java.util.HashMap<String, Integer>();
		for (int i = 0; i < 2; i++) {
			MqttMessage message = received.poll(5, TimeUnit.SECONDS);
			qosByPayload.put(new String(message.getPayload()), message.getQos());
		}
		assertEquals(Integer.valueOf(2), qosByPayload.get("two"));
		assertEquals(Integer.valueOf(1), qosByPayload.get("one"));
		assertNull(received.poll(200, TimeUnit.MILLISECONDS));
		subscriber.unsubscribe("q/+");
		publisher.publish("q/1", "gone".getBytes(), 1, false);
		assertNull(received.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void retainedPublicationsGoToLaterSubscribersUntilCleared() throws Exception {
		MqttClient publisher = client("pub", MqttConnectOptions.MQTT_VERSION_3_1_1, null);
		publisher.publish("r/a", "kept".getBytes(), 1, true);
		MqttClient subscriber = client("sub", MqttConnectOptions.MQTT_VERSION_3_1_1, null);
		subscriber.subscribe("r/#", 1);
		MqttMessage message = received.poll(5, TimeUnit.SECONDS);
		assertEquals("kept", new String(message.getPayload()));
		assertTrue(message.isRetained());
		publisher.publish("r/a", new byte[0], 1, true);
		received.poll(5, TimeUnit.SECONDS);
		subscriber.unsubscribe("r/#");
		subscriber.subscribe("r/#", 1);
		assertNull(received.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void willPublishedOnAbnormalLossOnly() throws Exception {
		MqttClient subscriber = client("sub", MqttConnectOptions.MQTT_VERSION_3_1_1, null);
		subscriber.subscribe("will/#", 0);
		MqttClient polite = client("polite", MqttConnectOptions.MQTT_VERSION_3_1_1, "will/polite");
		polite.disconnect();
		try (Socket socket = new Socket("127.0.0.1", 18832)) {
			// CONNECT, MQTT 3.1.1, clean session with a will on "will/lost", keep alive 60 s
			OutputStream out = socket.getOutputStream();
			out.write(new byte[] { 0x10, 29, 0, 4, 'M', 'Q', 'T', 'T', 4, 0x06, 0, 60, 0, 1, 'x',
					0, 9, 'w', 'i', 'l', 'l', '/', 'l', 'o', 's', 't', 0, 3, 'b', 'y', 'e' });
			out.flush();
			assertEquals(0x20, socket.getInputStream().read());
		}
		MqttMessage will = received.poll(5, TimeUnit.SECONDS);
		assertEquals("bye", new String(will.getPayload()));
		assertNull(received.poll(200, TimeUnit.MILLISECONDS));
	}

	private MqttClient client(String id, int version, String willTopic) throws Exception {
		MqttClient client = new MqttClient(URI, id, new MemoryPersistence());
		client.setTimeToWait(5000);
		client.setCallback(new MqttCallback() {
			public void messageArrived(String topic, MqttMessage message) {
				received.add(message);
			}
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
			public void connectionLost(Throwable cause) {
			}
		});
		MqttConnectOptions options = new MqttConnectOptions();
		options.setMqttVersion(version);
		if (willTopic != null) {
			options.setWill(willTopic, "bye".getBytes(), 0, false);
		}
		client.connect(options);
		return client;
	}
}
