package com.ibm.micro.bridge.osgi;

import com.ibm.micro.bridge.management.BridgeManagementException;
import com.ibm.micro.bridge.management.BridgeManager;
import com.ibm.micro.bridge.management.BridgeManagerProvider;
import com.ibm.micro.eventlog.ComponentLog;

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
 * Management facade that also receives configuration updates; every call is delegated to the
 * BridgeManagerProvider singleton, and the bridge name, data directory and autostart flag are kept
 * in one Configuration whose PID is this class's name.
 */
public class BridgeManagementService implements ManagedService, BridgeManager {

	// The service tracker for access to the configuration admin service
	private ServiceTracker configAdminTracker = null;

	// An instance of the bridge manager.
	// All management calls are delegated to this manager.
	private BridgeManager bridgeManager = null;

	private ComponentLog log = null;

	public static final String copyright = "Licensed Materials - Property of Example Corp. " + "(C) Copyright Example Corp. 2004, 2005. All Rights Reserved. " + "Example Corp is a registered trademark of Example Corp.";

	// The registration of this managed service
	private ServiceRegistration managedServiceRegistration = null;

	public BridgeManagementService(ServiceTracker configAdminTracker) {
		this.configAdminTracker = configAdminTracker;
		// stop() and setDataDirectory() cast this field to BridgeManagerProvider, which holds
		// because it is always the provider instance.
		this.bridgeManager = BridgeManagerProvider.getInstance();
		initLog();
		// initLog() must run first so that a non-null log is shared with the provider.
		BridgeManagerProvider.getInstance().setLog(log);

	}

	/**
	 * Called by the CM when bridge properties have been updated.
	 */
	public synchronized void updated(Dictionary properties) throws ConfigurationException {

		// Always update the managed service properties in the service registry
		if (properties != null) {
			// The values must be a String and a Boolean, or these casts throw ClassCastException. A
			// missing autostart counts as false.
			String name = (String) properties.get("name");
			String brokerDataDir = (String) properties.get("dataDir");
			Boolean autostart = (Boolean) properties.get("autostart");
			if (name != null) {
				try {
					// The data directory is set before the start, so an autostarted bridge uses
					// it; a missing dataDir passes null.
					setDataDirectory(brokerDataDir);
					if (Boolean.TRUE.equals(autostart))
						startBridge(name);
				} catch (BridgeManagementException me) {
					log.error(15L, new Object[] { name, me });
				}
			}
			// Update the properties of this managed service's registration
			this.managedServiceRegistration.setProperties(properties);

		}

	}

	/**
	 * Create a new bridge.
	 * The bridge will only be created if no bridge is configured yet.
	 * The OSGi configuration will be updated with the
	 * name of the bridge and the autostart setting provided.
	 * Note: this operation does not start the bridge with the provided name.
	 * @exception BridgeManagementException if the CM is not available or a
	 *    problem creating the bridge.
	 */
	public void createBridge(String name, String dataDirectory, boolean autostart) throws BridgeManagementException {

		Configuration bridgeConfig = getBridgeOSGIConfiguration();

		// only create a bridge if there isn't one configured
		Dictionary props = bridgeConfig.getProperties();
		String bridgeName = null;
		if (props == null) {
			props = new Properties();
		} else {
			bridgeName = (String) props.get("name");
		}

		// An empty name counts as no bridge, the same as an absent one.
		if (bridgeName == null || bridgeName.equals("")) {
			// The bridge is created before the configuration is written, so a failed create leaves
			// the configuration untouched. A failed update only logs 202 and leaves the bridge
			// created but unrecorded.
			bridgeManager.createBridge(name, dataDirectory, autostart);
			props.put("name", name);
			props.put("autostart", new Boolean(autostart));
			// A null directory is left out rather than stored, because Dictionary values cannot be
			// null.
			if (dataDirectory != null)
				props.put("dataDir", dataDirectory);
			try {
				bridgeConfig.update(props);
				log.info(100L, new Object[] { name });
			} catch (IOException ioe) {
				log.error(202L);
			}
		} else {
			log.error(203L, new Object[] { name, bridgeName });
		}
	}

	/**
	 * Delete a bridge.
	 * The bridge will be deleted if the given name matches the 
	 * OSGi configuration setting for the name of the bridge.
	 * The OSGi configuration will then be cleared of all previous settings.
	 * @exception BridgeManagementException if the CM is not available 
	 *    or a problem un-configuring/deleting the bridge.
	 */
	public void deleteBridge(String name) throws BridgeManagementException {

		Configuration bridgeConfig = getBridgeOSGIConfiguration();

		// only delete the bridge specified
		String brokerName = null;
		Dictionary props = bridgeConfig.getProperties();
		if (props != null) {
			brokerName = (String) props.get("name");
		}

		// Only an exact match deletes; any other name does nothing, with nothing logged.
		if (brokerName != null && brokerName.equals(name)) {
			bridgeManager.deleteBridge(name);
			setDataDirectory(null);
			try {
				// Writing empty properties removes the name, so a later createBridge can succeed.
				bridgeConfig.update(new Properties());
				log.info(101L, new Object[] { name });
			} catch (IOException ioe) {
				log.error(202L);
			}
		}

	}

	/**
	 * Return the bridge configuration from the OSGi configuration manager.
	 */
	private Configuration getBridgeOSGIConfiguration() throws BridgeManagementException {
		Configuration mbConfig = null;

		ConfigurationAdmin configAdmin = getConfigAdminService();

		if (configAdmin == null) {
			log.error(200L);
			throw new BridgeManagementException(BridgeManagementException.CONFIG_ADMIN_SVC_UNAVAILABLE);
		}

		try {
			// A null location leaves the configuration unbound to any bundle's location.
			mbConfig = configAdmin.getConfiguration(BridgeManagementService.class.getName(), null);
		} catch (IOException ioe) {
			throw new BridgeManagementException(ioe.getMessage());
		}
		return mbConfig;
	}

	/**
	 * Start a bridge with the name supplied.
	 */
	public void startBridge(String name) throws BridgeManagementException {

		bridgeManager.startBridge(name);
	}

	/**
	 * Stop the bridge with the name supplied.
	 */
	public void stopBridge(String name) throws BridgeManagementException {
		bridgeManager.stopBridge(name);
	}

	/**
	 * Stop the underlying bridge manager.
	 */
	public void stop() throws BridgeManagementException {
		((BridgeManagerProvider) bridgeManager).stop();
	}

	/**
	 * Set the data directory for the bridge.
	 */
	private void setDataDirectory(String dir) throws BridgeManagementException {
		((BridgeManagerProvider) bridgeManager).setDataDirectory(dir);
	}

	private ConfigurationAdmin getConfigAdminService() {
		return (ConfigurationAdmin) configAdminTracker.getService();
	}

	/**
	 * Initialize this class log instance using the appropriate resource bundle.
	 */
	private void initLog() {
		ResourceBundle messageCatalog = ResourceBundle.getBundle("com.ibm.micro.bridge.management.mgrmsgs");
		log = new ComponentLog(messageCatalog, "BridgeMgr");
	}

	/**
	 * Return whether a bridge exists
	 * @param name name of the bridge.
	 * @return true or false
	 * 
	 */
	public boolean isBridgeCreated(String name) {
		return bridgeManager.isBridgeCreated(name);

	}

	/**
	 * Update the autostart value for the bridge.
	 *  Logs an error if no bridge has been configured.
	 * @param newAutostart
	 * @throws BridgeManagementException
	 */
	public void setAutomaticStart(boolean newAutostart) throws BridgeManagementException {
		String autostart = "autostart";
		Configuration mbConfig = getBridgeOSGIConfiguration();
		Dictionary props = mbConfig.getProperties();
		if (props == null || props.get("name") == null) {
			log.error(206L);
		} else {
			Boolean exisitingAutostartSetting = (Boolean) props.get(autostart);
			// The configuration is rewritten, and 102 logged, only when the value actually
			// changes.
			if (exisitingAutostartSetting == null || exisitingAutostartSetting.booleanValue() != newAutostart) {
				props.put(autostart, new Boolean(newAutostart));
				try {
					mbConfig.update(props);
					log.info(102L, new Object[] { props.get("name") });
				} catch (IOException ioe) {
					log.error(202L);
				}
			}
		}
	}

	/**
	 * This must be set before updated() receives non-null properties, which it copies onto this
	 * registration.
	 */
	protected synchronized void setManagedServiceRegistration(ServiceRegistration registration) {
		this.managedServiceRegistration = registration;
	}
}
