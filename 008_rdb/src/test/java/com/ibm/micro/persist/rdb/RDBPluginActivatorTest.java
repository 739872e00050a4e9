package com.ibm.micro.persist.rdb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.osgi.framework.BundleContext;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.management.MicrobrokerManagerProvider;
import com.ibm.micro.osgi.MicrobrokerManagementActivator;

/**
 * In an embedded Felix: the activator registers RDBPersistence as the PubSubPersistence
 * service, and a broker created with rdb.RDBPersistence keeps its retained publications
 * and the publications queued for a durable subscriber through it across a restart.
 */
public class RDBPluginActivatorTest {

	private BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	@Test
	public void brokerKeepsRetainedAndQueuedPublicationsThroughTheRegisteredService() throws Exception {
		File dataDir = Files.createTempDirectory(new File("target").toPath(), "osgitest").toFile();
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(dataDir, "felix-cache").getPath());
		Felix felix = new Felix(config);
		felix.start();
		try {
			BundleContext context = felix.getBundleContext();
			new MicrobrokerManagementActivator().start(context);
			new RDBPluginActivator().start(context);
			RDBPersistence service = (RDBPersistence) context.getService(
					context.getServiceReference("com.ibm.micro.persist.PubSubPersistence"));

			MicrobrokerManagerProvider manager = MicrobrokerManagerProvider.getInstance();
			manager.setLog(new ComponentLog(ResourceBundle.getBundle("com.ibm.micro.management.mgrmsgs"), "test"));
			manager.createBroker("osgib", "rdb.RDBPersistence", dataDir.getPath(), false);
			try (FileWriter w = new FileWriter(new File(dataDir, "osgib/micro.cfg"), true)) {
				w.write("Port=18930\n");
			}
			manager.startBroker("osgib");
			MqttClient durable = client("dur1", false);
			durable.subscribe("d/#", 2);
			durable.disconnect();
			MqttClient publisher = client("pub", true);
			publisher.publish("r/a", "kept".getBytes(), 1, true);
			publisher.publish("d/x", "one".getBytes(), 1, false);
			publisher.publish("d/y", "two".getBytes(), 2, false);
			publisher.disconnect();
			manager.stopBroker("osgib");

			manager.startBroker("osgib");
			client("sub", true).subscribe("r/#", 1);
			assertEquals("r/a kept", received.poll(5, TimeUnit.SECONDS));
			durable = client("dur1", false);
			assertEquals("d/x one", received.poll(5, TimeUnit.SECONDS));
			assertEquals("d/y two", received.poll(5, TimeUnit.SECONDS));
			// the client acknowledges once its callback has returned: dur1 is then no recipient any more,
			// and the publications it was the last recipient of are removed
			boolean acknowledged = false;
			for (int i = 0; i < 50 && !acknowledged; i++) {
				Thread.sleep(100);
				synchronized (service) { // no broker call between the query and the reading of its rows
					acknowledged = service.getPub("dur1").isEmpty() && service.getPub().size() == 1;
				}
			}
			assertTrue(acknowledged);
			durable.disconnect();
			manager.stopBroker("osgib");

			// only the retained publication is kept across the restart
			manager.startBroker("osgib");
			assertTrue(service.getPub("dur1").isEmpty());
			assertEquals(1, service.getPub().size());
			manager.stopBroker("osgib");
		} finally {
			felix.stop();
			felix.waitForStop(5000);
		}
	}

	/** A connected client whose received publications go to the queue. */
	private MqttClient client(String id, boolean clean) throws Exception {
		MqttClient client = new MqttClient("tcp://127.0.0.1:18930", id, new MemoryPersistence());
		client.setTimeToWait(5000);
		client.setCallback(new MqttCallback() {
			public void messageArrived(String topic, MqttMessage message) {
				received.add(topic + " " + new String(message.getPayload()));
			}
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
			public void connectionLost(Throwable cause) {
			}
		});
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(clean);
		client.connect(options);
		return client;
	}
}
