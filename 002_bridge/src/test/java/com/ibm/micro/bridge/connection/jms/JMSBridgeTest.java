package com.ibm.micro.bridge.connection.jms;

import static org.junit.Assert.*;

import com.ibm.micro.Microbroker;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.management.BridgeManagerProvider;
import com.ibm.micro.bridge.management.Manager;
import com.ibm.micro.bridge.registry.TransformationRegistry;
import com.ibm.micro.bridge.transformation.AbstractTransformationFactory;
import com.ibm.micro.bridge.transformation.Transformation;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * A bridge started by Manager with JMS routes (MQJMS plug-ins from bridge_settings/), between the
 * stand-in MQTT broker and an in-process ActiveMQ broker reached in client mode.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JMSBridgeTest {

	private static final String QM = "QM1";
	/**
	 * The TCP connector that the MQJMS connection reaches through its host and port settings.
	 */
	private static final String JMS_URL = "tcp://127.0.0.1:61700";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static BrokerService jmsBroker;
	private static Microbroker mqttBroker;
	private static MqttClient mqtt;
	/**
	 * Filled by the Paho callback thread. Each entry holds topic, body and qos as strings.
	 */
	private static final BlockingQueue<String[]> fromBridge = new LinkedBlockingQueue<String[]>();

	/** Fails each message whose body is "fail" on its first pass only. */
	public static class FailOnceFactory extends AbstractTransformationFactory {
		/**
		 * Static and shared. Because the key is always "fail", add succeeds only once, so only the
		 * first message with that body ever fails; later ones pass.
		 */
		static final Set<String> failed = Collections.synchronizedSet(new HashSet<String>());

		public String getName() {
			return "failOnce";
		}

		public Transformation getTransformation() {
			return new Transformation() {
				public void initialise(Properties properties) {
				}

				public BridgeMessage doTransformation(BridgeMessage message) throws BridgeException {
					// Throws BridgeException 3403 on the first pass; every other message is
					// returned unchanged.
					if (new String(message.getMessageBody()).equals("fail") && failed.add("fail"))
						throw new BridgeException(3403L, new Object[] { "failOnce" });
					return message;
				}
			};
		}
	}

	@BeforeClass
	public static void startBridge() throws Exception {
		// The JMS broker must be running before the seeded messages are sent and before the bridge
		// connects.
		startJmsBroker();
		File mb = tmp.newFolder("mb");
		// The MQTT broker reads its port from micro.cfg in its own folder under the temporary
		// root.
		write(new File(mb, "micro.cfg"), "Port=18880\n");
		mqttBroker = new Microbroker("mb", tmp.getRoot().getPath());
		mqttBroker.start();
		mqtt = new MqttClient("tcp://127.0.0.1:18880", "jmstest", new MemoryPersistence());
		mqtt.setCallback(new MqttCallback() {
			public void messageArrived(String topic, MqttMessage m) {
				fromBridge.add(new String[] { topic, new String(m.getPayload()), String.valueOf(m.getQos()) });
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}

			public void connectionLost(Throwable cause) {
			}
		});
		mqtt.connect();
		// QoS 2 on the subscription, so the qos reported for each message is the one the bridge
		// published with.
		mqtt.subscribe("fromjms/#", 2);

		// Left by an earlier run: a QoS 2 message on the sync queue and one on the source queue.
		Connection c = jmsConnection();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		TextMessage left = s.createTextMessage("left");
		// The properties give the id, qos 2, topic fromjms/left and source queue Q.OUT2 with which
		// test a expects this message to be delivered, ahead of the one already on Q.OUT2.
		left.setIntProperty("msgID", 7);
		left.setIntProperty("qos", 2);
		left.setStringProperty("dest", "fromjms/left");
		left.setStringProperty("jmsSourceQ", "Q.OUT2");
		left.setJMSType("jmsText");
		s.createProducer(s.createQueue("fmb.sync.out2")).send(left);
		s.createProducer(s.createQueue("Q.OUT2")).send(s.createTextMessage("waiting"));
		c.close();

		// Registered before the bridge starts and reads transformation.0.class=failOnce.
		TransformationRegistry.getInstance().registerTransformationFactory(new FailOnceFactory());
		File jb = tmp.newFolder("jb");
		// Route in takes tojms/# at QoS 2 to Q.IN. Route out2 takes Q.OUT2 at QoS 2 through
		// failOnce to fromjms/out2. Route out0 takes Q.OUT0 at QoS 0, with the selector color =
		// 'red', to fromjms/out0.
		write(new File(jb, "bridge.properties"), "connection.0.name=mqtt\nconnection.0.class=MQTT\n"
				+ "connection.0.broker=127.0.0.1\nconnection.0.port=18880\nconnection.0.local=false\n"
				+ "connection.0.clean=true\nconnection.0.keepAlive=60\n"
				+ "connection.1.name=jms\nconnection.1.class=MQJMS\nconnection.1.host=127.0.0.1\n"
				+ "connection.1.port=61700\nconnection.1.queueManager=" + QM + "\n"
				+ "transformation.0.name=failOnce\ntransformation.0.class=failOnce\n"
				+ route(0, "in", "mqtt", "jms", "tojms/#", "2", "Q.IN")
				+ route(1, "out2", "jms", "mqtt", "Q.OUT2", "2", "fromjms/out2")
				+ "route.1.transformation.0.name=failOnce\n"
				+ route(2, "out0", "jms", "mqtt", "Q.OUT0", "0", "fromjms/out0")
				+ "route.2.source.resource.0.jmsSelector=color = 'red'\n");
		// The name jb matches the folder holding bridge.properties, and the data directory is the
		// temporary root.
		Manager.main(new String[] { "-start", "-name=jb", "-datadir=" + tmp.getRoot() });
	}

	@AfterClass
	public static void stopBridge() throws Exception {
		BridgeManagerProvider.getInstance().stop();
		mqtt.disconnect();
		mqtt.close();
		mqttBroker.stop();
		jmsBroker.stop();
	}

	private static void startJmsBroker() throws Exception {
		jmsBroker = new BrokerService();
		jmsBroker.setBrokerName(QM);
		// Non-persistent, so the broker holds only what the tests put on it; after the restart in
		// test f it starts with empty queues.
		jmsBroker.setPersistent(false);
		jmsBroker.setUseJmx(false);
		jmsBroker.addConnector(JMS_URL);
		jmsBroker.start();
	}

	private static String route(int n, String name, String source, String target, String resource,
			String qos, String targetResource) {
		// For example route(0, "in", "mqtt", ...) yields route.0.name=in,
		// route.0.source.connection=mqtt, and so on, one property per line.
		String r = "route." + n + ".";
		return r + "name=" + name + "\n" + r + "source.connection=" + source + "\n" + r + "target.connection="
				+ target + "\n" + r + "source.resource.0.name=" + resource + "\n" + r + "source.resource.0.qos="
				+ qos + "\n" + r + "target.resource.name=" + targetResource + "\n";
	}

	private static void write(File file, String text) throws Exception {
		try (Writer out = new FileWriter(file)) {
			out.write(text);
		}
	}

	private static Connection jmsConnection() throws Exception {
		// create=false makes the vm transport fail when no broker named QM1 is running, instead of
		// creating an empty embedded one.
		Connection c = new ActiveMQConnectionFactory("vm://" + QM + "?create=false").createConnection();
		c.start();
		return c;
	}

	private static void sendToQueue(String queue, Message... messages) throws Exception {
		Connection c = jmsConnection();
		try {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer p = s.createProducer(s.createQueue(queue));
			for (Message m : messages)
				p.send(m);
		} finally {
			c.close();
		}
	}

	private static TextMessage text(String body) throws Exception {
		TextMessage m = new ActiveMQTextMessage();
		m.setText(body);
		// The color property equals the body, so the selector color = 'red' picks only the message
		// whose body is red.
		m.setStringProperty("color", body);
		return m;
	}

	/** The bodies of the messages on a queue, taken off it within the given time. */
	private static List<String> takeFromQueue(String queue, int count, long millis) throws Exception {
		List<String> bodies = new ArrayList<String>();
		Connection c = jmsConnection();
		try {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = s.createConsumer(s.createQueue(queue));
			long end = System.currentTimeMillis() + millis;
			// Stops at count bodies or at the deadline. receive(100) returns null on timeout, so
			// the loop rechecks the clock at least every 100 ms.
			while (bodies.size() < count && System.currentTimeMillis() < end) {
				Message m = consumer.receive(100);
				if (m instanceof BytesMessage) {
					// A bytes body is read whole, by its full length.
					byte[] b = new byte[(int) ((BytesMessage) m).getBodyLength()];
					((BytesMessage) m).readBytes(b);
					bodies.add(new String(b));
				} else if (m != null) {
					bodies.add(((TextMessage) m).getText());
				}
			}
		} finally {
			c.close();
		}
		return bodies;
	}

	private static int queueDepth(String queue) throws Exception {
		Connection c = jmsConnection();
		try {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// A browser counts the messages without consuming them.
			return Collections.list(s.createBrowser(s.createQueue(queue)).getEnumeration()).size();
		} finally {
			c.close();
		}
	}

	/** The next message from the bridge at the MQTT subscriber: topic, body, qos. */
	private static String[] fromBridge(long seconds) throws InterruptedException {
		String[] m = fromBridge.poll(seconds, TimeUnit.SECONDS);
		assertNotNull("nothing from the bridge", m);
		return m;
	}

	/**
	 * A set, because the order of arrival is not checked; equal bodies collapse into one entry.
	 */
	private static Set<String> bodiesFromBridge(int count) throws InterruptedException {
		Set<String> bodies = new HashSet<String>();
		for (int i = 0; i < count; i++)
			bodies.add(fromBridge(10)[1]);
		return bodies;
	}

	@Test
	public void a_startFinishesTheSyncQueueThenTakesTheSourceQueue() throws Exception {
		String[] left = fromBridge(10);
		// The unfinished sync entry is delivered first, before anything is taken from the source
		// queue.
		assertArrayEquals(new String[] { "fromjms/left", "left", "2" }, left);
		assertArrayEquals(new String[] { "fromjms/out2", "waiting", "2" }, fromBridge(10));
		// Gives the bridge time to clear its sync entry before the depth check.
		Thread.sleep(300);
		assertEquals(0, queueDepth("fmb.sync.out2"));
	}

	@Test
	public void b_mqttToJmsAtQos0And2() throws Exception {
		mqtt.publish("tojms/a", "q0".getBytes(), 0, false);
		mqtt.publish("tojms/a", "q2".getBytes(), 2, false);
		// Both QoS levels reach Q.IN; the order is not compared.
		assertEquals(new HashSet<String>(List.of("q0", "q2")), new HashSet<String>(takeFromQueue("Q.IN", 2, 10000)));
		assertEquals(0, queueDepth("fmb.sync.in"));
	}

	@Test
	public void c_jmsToMqttTextAndBytesAtQos2() throws Exception {
		BytesMessage bytes = new ActiveMQBytesMessage();
		bytes.writeBytes("bytes".getBytes());
		sendToQueue("Q.OUT2", text("text"), bytes);
		// Text and bytes bodies both arrive, in the order they were sent, at QoS 2.
		assertArrayEquals(new String[] { "fromjms/out2", "text", "2" }, fromBridge(10));
		assertArrayEquals(new String[] { "fromjms/out2", "bytes", "2" }, fromBridge(10));
		Thread.sleep(300);
		assertEquals(0, queueDepth("fmb.sync.out2"));
		assertEquals(0, queueDepth("Q.OUT2"));
	}

	@Test
	public void d_jmsToMqttAtQos0TakesOnlyWhatTheSelectorPicks() throws Exception {
		sendToQueue("Q.OUT0", text("blue"), text("red"));
		assertArrayEquals(new String[] { "fromjms/out0", "red", "0" }, fromBridge(10));
		// The blue message is left on Q.OUT0 because the selector skips it.
		assertEquals(1, queueDepth("Q.OUT0"));
	}

	@Test
	public void e_messageFailingAfterAQos2OneGoesBackToItsQueue() throws Exception {
		sendToQueue("Q.OUT2", text("fail"));
		// The first pass fails in failOnce, yet the message still arrives, so it was taken again
		// from its queue.
		assertArrayEquals(new String[] { "fromjms/out2", "fail", "2" }, fromBridge(10));
		assertTrue(FailOnceFactory.failed.contains("fail"));
	}

	@Test
	public void f_lostConnectionIsDetectedAndRestored() throws Exception {
		jmsBroker.stop();
		jmsBroker.waitUntilStopped();
		// Restarts the broker under the same name and port, so the bridge's JMS connection has to
		// reconnect.
		startJmsBroker();
		sendToQueue("Q.OUT2", text("again"));
		// Allows 20 seconds for the reconnect.
		assertArrayEquals(new String[] { "fromjms/out2", "again", "2" }, fromBridge(20));
		// The MQTT source of route "in" reconnects with its JMS target: publish until it is back.
		List<String> back = new ArrayList<String>();
		// Up to 20 tries, each publishing once and waiting one second on Q.IN, and stops at the
		// first arrival.
		for (int i = 0; i < 20 && back.isEmpty(); i++) {
			mqtt.publish("tojms/b", "back".getBytes(), 2, false);
			back = takeFromQueue("Q.IN", 1, 1000);
		}
		assertEquals(List.of("back"), back);
	}

	@Test
	public void g_exceptionLinkedToAnotherTypeIsNoLostQueueManager() {
		javax.jms.JMSException e = new javax.jms.JMSException("denied");
		e.setLinkedException(new SecurityException("denied"));
		// A JMSException whose linked cause is a SecurityException is not taken as a lost queue
		// manager connection.
		assertFalse(JMSBridgeConnectionStatus.isDisconnectedFromQM(e));
	}
}
