package com.ibm.micro.osgi;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.management.ManagementException;
import com.ibm.micro.management.MicrobrokerManager;
import com.ibm.micro.management.MicrobrokerManagerProvider;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Properties;
import java.util.ResourceBundle;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The MicrobrokerManagementService handles configuration changes via the OSGi
 * ConfigAdmin service. It is a ManagedService so it receives calls to the
 * updated() method whenever changes are made.
 * 
 * <p>
 * The managed service holds a reference to the 'real' MicrobrokerManager (the
 * one which provides the implementation of the methods defined by
 * the MicrobrokerManager interface).
 * <p>
 * All starting, stopping and creating of Microbrokers is delegated to the
 * *ManagerProvider.
 * <p>
 * The *ManagerProvider is shielded from the knowledge of the OSGi configuration
 * admin service.
 */
public class MicrobrokerManagementService implements ManagedService, MicrobrokerManager {
	
	
	private MicrobrokerManager microbrokerManager = null;
	private ServiceTracker configAdminTracker = null;
	private ServiceTracker brokerRDBTracker = null;
	/**
	 * Compared case-insensitively against the configured persistenceInterface.
	 */
	private static String RDB_PERSISTENCE="rdb.RDBPersistence";
	private ComponentLog log = null;
	protected static int RDB_SERVICE_TRACK_COUNT = 15;
	private ServiceRegistration managedServiceRegistration = null;
	private Object regLock = null;

	public final static String copyright =
		"Licensed Materials - Property of Example Corp. (C) Copyright Example Corp. 2004, 2005. " +
		"All Rights Reserved. Example Corp is a registered trademark of Example Corp.";    
	
	
	
	public MicrobrokerManagementService(ServiceTracker configAdminTracker, ServiceTracker brokerRDBTracker) {
		this.configAdminTracker = configAdminTracker;
		this.brokerRDBTracker = brokerRDBTracker;
		initLog();
		// Tell the Provider about the log so that it can log manager events
		MicrobrokerManagerProvider.getInstance().setLog(log);
		// The provider is a single shared instance. The log is handed to it before it is used as
		// the manager here.
		microbrokerManager = MicrobrokerManagerProvider.getInstance();
	}

	/**
	 * Called by ConfigurationAdmin when the configuration is updated.
	 */
	public void updated(Dictionary properties) throws ConfigurationException {
		// Properties may be null if no config is found.
		if (properties != null) {
			// Retrieve configuration
			String name = (String) properties.get("name");
			String persistenceInterface = (String) properties.get("persistenceInterface");
			Boolean autostart = (Boolean) properties.get("autostart");
			String brokerDataDir = (String) properties.get("dataDir");
			try {
				// Both name and persistenceInterface must be present. If either is missing, no
				// broker is set up, but the properties are still published below.
				if (name == null || persistenceInterface == null) {
					// Can't do anything
				} else {
					// RDB persistence needs a PubSubPersistence service from the tracker before
					// the broker can be configured.
					if (persistenceInterface.equalsIgnoreCase(RDB_PERSISTENCE)) {
						if (brokerRDBTracker.getService()==null) {
							// If we haven't got an RDB service registered, try a 2nd time just to be sure we were not unregistered at the 
							// same time as we were called by ConfigurationAdmin
							if (brokerRDBTracker.getService()==null){					
								log.error(201L);
								throw new ManagementException(ManagementException.MB_DB_PLUGIN_UNAVAILABLE);					
							}
						}
					}
					((MicrobrokerManagerProvider) microbrokerManager).setCurrentBroker(name, persistenceInterface, brokerDataDir, autostart);
					if (autostart) {
						// Autostart only starts a broker that is not already running, so repeated
						// updates do not restart it.
						if (!isBrokerRunning()) {
							startBroker(name);
						}
					}
				}
			} catch (ManagementException me) {
				// The failure is logged rather than rethrown, so ConfigurationAdmin sees the
				// update succeed.
				log.error(15L, new Object[] { name, me });
			}
			// Set registration with most recent properties
			synchronized (regLock) {
				// Publishes the latest configuration as the managed service's properties. The lock
				// makes sure the activator has stored the registration first.
				managedServiceRegistration.setProperties(properties);
			}
		}
	}

	public void createBroker(String name, String persistenceInterface, String dataDirectory, boolean autostart) throws ManagementException {
		
		//A broker can only be created if there isn't one already defined
		Configuration mbConfig = getBrokerOSGiConfiguration();
		Dictionary props = mbConfig.getProperties();
		// A configuration that has never been updated has no properties.
		if (props == null) {
			// No configuration data
			props = new Properties();
		}
		String brokerName = (String) props.get("name");
		// An empty name counts as no broker. This matches deleteBroker, which stores an empty
		// dictionary.
		if (brokerName != null && !brokerName.equals("")) {
			// There is a name
			// Broker has already been created
			log.error(203L, new Object[]{name, brokerName});
		} else {
			// The configuration is written only if the provider created the broker without
			// throwing.
			microbrokerManager.createBroker(name,persistenceInterface, dataDirectory, autostart);
			props.put("name", name);
			props.put("persistenceInterface", persistenceInterface);
			props.put("autostart", new Boolean(autostart));
			if (dataDirectory != null)  {
				props.put("dataDir", dataDirectory);
			}
			try {
				// Storing the configuration makes ConfigurationAdmin call updated(). With
				// autostart set, that call starts the broker.
				mbConfig.update(props);
				log.info(100L, new Object[]{name});
			} catch (IOException ioe) {
				log.error(202L);
			}
		}
	}

	/**
	 * Return the OSGi configuration for the broker management service.   
	 */
	private Configuration getBrokerOSGiConfiguration() throws ManagementException {
		ConfigurationAdmin configAdmin = getConfigAdminService();
		if (configAdmin == null) {
			// Configuration Admin Service Unavailable
			log.error(200L);
			throw new ManagementException(ManagementException.CONFIG_ADMIN_SVC_UNAVAILABLE);
		}
		Configuration mbConfig = null;
		try {
			// Uses the same PID the activator registers the managed service under.
			mbConfig = configAdmin.getConfiguration(MicrobrokerManagementService.class.getName(), null);
		} catch (IOException ioe) {
			throw new ManagementException(ioe.getMessage());
		}
		return mbConfig;
	}

	public void deleteBroker(String name) throws ManagementException {
		Configuration mbConfig = getBrokerOSGiConfiguration();
		String brokerName = null;
		Dictionary props = mbConfig.getProperties();
		if (props != null) {
			brokerName = (String) props.get("name");
		}
		// Only the broker named in the stored configuration is deleted. Any other name is ignored
		// without a log entry.
		if (brokerName != null && brokerName.equals(name)) {
			microbrokerManager.deleteBroker(name);
			try {
				// The configuration is cleared rather than deleted. The updated() call that
				// follows sees no name and does nothing, and createBroker then treats the slot as
				// free.
				props = new Properties();
				mbConfig.update(props);
				log.info(101L, new Object[] {name});
			} catch (IOException ioe) {
				log.error(202L);
			}
		}
	}

	public void startBroker(String name) throws ManagementException {
		microbrokerManager.startBroker(name);		
	}

	public void stopBroker(String name) throws ManagementException {
		microbrokerManager.stopBroker(name);
	}
	
	public void stop() {
		((MicrobrokerManagerProvider)microbrokerManager).stop();
	}

	public boolean isBrokerCreated() {
		return microbrokerManager.isBrokerCreated();
	}
	
	private ConfigurationAdmin getConfigAdminService() {
		return (ConfigurationAdmin) configAdminTracker.getService(); 
	}
	
	/**
	 * Initialize the logging.
	 *  
	 */
	private void initLog() {
		ResourceBundle messageCatalog = ResourceBundle.getBundle("com.ibm.micro.management.mgrmsgs");
		log = new ComponentLog(messageCatalog, "MicrobrokerMgr");
	}

	/**
	 * Update the 'autostart' properties in the OSGi configuration
	 */
	public void setAutomaticStart(boolean newAutostart) throws ManagementException {
		final String autostart = "autostart";
		Configuration mbConfig = getBrokerOSGiConfiguration();
		Dictionary props = mbConfig.getProperties();	
		//We can only set autostart if a name config item exists
		if (props != null && props.get("name")!=null) {
			Boolean exisitingAutostartSetting = (Boolean) props.get(autostart);
			// The configuration is only written when the value changes, avoiding a needless
			// updated() callback.
			if (exisitingAutostartSetting.booleanValue() != newAutostart) {
				props.put(autostart, new Boolean(newAutostart));
				try {
					mbConfig.update(props);
					log.info(102L, new Object[]{props.get("name")});
				} catch (IOException ioe) {
						log.error(202L);
				}
			}
		} else {
			log.error(206L);
		}

	}
	
	/**
	 * 
	 * @param registration The ServiceRegistration for the managed service is stored here
	 * so that it may be used to notify config manager of updates.
	 */
	protected void setManagedServiceRegistration(ServiceRegistration registration) {
		managedServiceRegistration = registration;
	}


	public boolean isBrokerRunning() {
		return microbrokerManager.isBrokerRunning();
	}

	public void setRegLock(Object regLock) {
		this.regLock = regLock;
	}
		
}
