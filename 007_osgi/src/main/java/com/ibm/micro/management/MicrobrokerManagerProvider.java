package com.ibm.micro.management;

import com.ibm.micro.Microbroker;
import com.ibm.micro.eventlog.ComponentLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The implementation of the MicrobrokerManager (a singleton). It manages one
 * broker at a time, in the folder <code>&lt;dataDir&gt;/&lt;name&gt;</code>
 * whose <code>micro.cfg</code> holds the broker's settings.
 */
public class MicrobrokerManagerProvider implements MicrobrokerManager {

	private static MicrobrokerManagerProvider singleton = null;
	private ComponentLog log = null;
	/** The current broker, set by createBroker and setCurrentBroker. */
	private String name = null;
	private String dataDir = null;
	/** Non-null while the broker runs. */
	private Microbroker brokerInstance = null;

	private MicrobrokerManagerProvider() {
	}

	public static synchronized MicrobrokerManagerProvider getInstance() {
		if (singleton == null) {
			singleton = new MicrobrokerManagerProvider();
		}
		return singleton;
	}

	public void setLog(ComponentLog log) {
		this.log = log;
	}

	/**
	 * Makes the given broker the current one, as its configuration says.
	 */
	public synchronized void setCurrentBroker(String name, String persistenceInterface, String dataDir, Boolean autostart) throws ManagementException {
		this.name = name;
		this.dataDir = dataDir;
	}

	public synchronized void createBroker(String name, String persistenceInterface, String dataDirectory, boolean autostart) throws ManagementException {
		File brokerDir = Microbroker.getBrokerDir(dataDirectory, name);
		File configFile = new File(brokerDir, Microbroker.CONFIG_FILE);
		if (configFile.exists()) {
			log.error(16L, new Object[] { name, brokerDir });
			throw new ManagementException(ManagementException.BROKER_ALREADY_EXISTS);
		}
		if (!brokerDir.isDirectory() && !brokerDir.mkdirs()) {
			log.error(20L, new Object[] { name, brokerDir });
			throw new ManagementException(ManagementException.CONFIG_DIR_CREATION_ERR);
		}
		// These are the keys the broker and the RDB tools read
		Properties config = new Properties();
		config.setProperty("BrokerName", name);
		config.setProperty("PersistenceInterface", persistenceInterface);
		config.setProperty("Port", String.valueOf(Microbroker.DEFAULT_PORT));
		if (Microbroker.RDB_PERSISTENCE.equalsIgnoreCase(persistenceInterface)) {
			// the Cloudscape driver that the RDB persistence knows, handing on to Derby 10.16, whose
			// messages are BLOBs (an unversioned Cloudscape is taken as 5.1)
			config.setProperty("RDB_Driver", "com.ibm.db2j.jdbc.DB2jDriver");
			config.setProperty("RDB_Driver_Version", "10.16.1.1");
			config.setProperty("RDB_URL", "jdbc:derby:" + new File(brokerDir, "rdb").getAbsolutePath() + ";create=true");
		}
		try (OutputStream out = new FileOutputStream(configFile)) {
			config.store(out, "Broker " + name);
		} catch (IOException ioe) {
			log.error(22L, new Object[] { name, ioe });
			throw new ManagementException(ManagementException.IO_EXCEPTION);
		}
		setCurrentBroker(name, persistenceInterface, dataDirectory, Boolean.valueOf(autostart));
	}

	public synchronized void deleteBroker(String name) throws ManagementException {
		File brokerDir = Microbroker.getBrokerDir(dataDir, name);
		if (!brokerDir.exists()) {
			log.error(17L, new Object[] { name });
			throw new ManagementException(ManagementException.BROKER_DOES_NOT_EXIST);
		}
		if (brokerInstance != null && name.equals(this.name)) {
			log.error(18L, new Object[] { name });
			throw new ManagementException(ManagementException.BROKER_INSTANCE_IS_RUNNING);
		}
		// The folder is renamed aside rather than removed, e.g. "data/MB1" becomes "data/MB1-1000"
		File backupDir = new File(brokerDir.getPath() + "-" + System.currentTimeMillis());
		if (!brokerDir.renameTo(backupDir)) {
			log.error(21L, new Object[] { name, brokerDir });
			throw new ManagementException(ManagementException.CONFIG_DIR_RENAMING_ERR);
		}
		if (name.equals(this.name)) {
			this.name = null;
		}
	}

	public synchronized void startBroker(String name) throws ManagementException {
		if (brokerInstance != null) {
			log.error(18L, new Object[] { this.name });
			throw new ManagementException(ManagementException.BROKER_INSTANCE_IS_RUNNING);
		}
		if (!new File(Microbroker.getBrokerDir(dataDir, name), Microbroker.CONFIG_FILE).exists()) {
			log.error(17L, new Object[] { name });
			throw new ManagementException(ManagementException.BROKER_DOES_NOT_EXIST);
		}
		Microbroker broker = new Microbroker(name, dataDir);
		try {
			broker.start();
		} catch (Exception e) {
			log.error(15L, new Object[] { name, e }, e);
			throw new ManagementException(ManagementException.BROKER_START_ERROR);
		}
		this.name = name;
		brokerInstance = broker;
		log.info(104L, new Object[] { name, String.valueOf(broker.getPort()) });
	}

	public synchronized void stopBroker(String name) throws ManagementException {
		if (brokerInstance == null || !name.equals(this.name)) {
			log.info(19L, new Object[] { name });
			throw new ManagementException(ManagementException.BROKER_INSTANCE_IS_NOT_RUNNING);
		}
		brokerInstance.stop();
		brokerInstance = null;
		log.info(105L, new Object[] { name });
	}

	/**
	 * Stops the current broker, if it runs. A second call does nothing.
	 */
	public synchronized void stop() {
		if (brokerInstance != null) {
			try {
				stopBroker(name);
			} catch (ManagementException e) {
				// not running, so nothing to stop
			}
		}
	}

	public synchronized boolean isBrokerCreated() {
		return name != null && new File(Microbroker.getBrokerDir(dataDir, name), Microbroker.CONFIG_FILE).exists();
	}

	public synchronized boolean isBrokerRunning() {
		return brokerInstance != null;
	}

	/**
	 * The setting is kept in the broker's OSGi configuration, so there is nothing to do here.
	 */
	public void setAutomaticStart(boolean autostart) throws ManagementException {
	}
}
