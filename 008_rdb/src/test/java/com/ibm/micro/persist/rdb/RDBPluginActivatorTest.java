package com.ibm.micro.persist.rdb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.BundleContext;

import com.ibm.micro.Microbroker;
import com.ibm.micro.osgi.MicrobrokerManagementActivator;
import com.ibm.micro.storage.Subscription;

/**
 * In an embedded Felix: the activator registers RDBPersistence as the PubSubPersistence
 * service, and a broker whose micro.cfg says rdb.RDBPersistence initialises it at start and
 * shuts it down at stop.
 */
public class RDBPluginActivatorTest {

	@Test
	public void brokerInitialisesAndShutsDownTheRegisteredService() throws Exception {
		File dataDir = new File("target/osgitest");
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(dataDir, "felix-cache").getPath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		Felix felix = new Felix(config);
		felix.start();
		try {
			BundleContext context = felix.getBundleContext();
			new MicrobrokerManagementActivator().start(context);
			new RDBPluginActivator().start(context);
			RDBPersistence service = (RDBPersistence) context.getService(
					context.getServiceReference("com.ibm.micro.persist.PubSubPersistence"));

			RDBPersistenceTest.writeConfig(dataDir, "osgib", "rdb.RDBPersistence", RDBPersistenceTest.url(dataDir));
			try (FileWriter w = new FileWriter(new File(dataDir, "osgib/micro.cfg"), true)) {
				w.write("Port=18930\n");
			}
			Microbroker broker = new Microbroker("osgib", dataDir.getPath());
			broker.start();
			service.removeSub("c1");
			assertTrue(service.putSub(new Subscription("c1", 1, "t", 1)));
			broker.stop();
			assertFalse(service.putSub(new Subscription("c1", 1, "t", 1)));
		} finally {
			felix.stop();
			felix.waitForStop(5000);
		}
	}
}
