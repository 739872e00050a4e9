/*
 * Ties a bridge management service to the presence of an OSGi ConfigurationAdmin. start opens a
 * tracker on ConfigurationAdmin. When one appears, addingService builds a BridgeManagementService
 * and registers it twice: as a ManagedService under its own pid, and as a BridgeManager. When the
 * tracked admin goes away or the bundle stops, removedService stops the service, unregisters both
 * registrations and releases the admin. The fields hold the current service and its registrations,
 * shared between the tracker callbacks and stop.
 */
package com.ibm.micro.bridge.osgi;

import com.ibm.micro.bridge.management.BridgeManagementException;
import com.ibm.micro.bridge.management.BridgeManager;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class BridgeManagementActivator implements BundleActivator,
	ServiceTrackerCustomizer {

	public static final String copyright =
		"Licensed Materials - Property of IBM. " 
			+ "(C) Copyright IBM Corp. "
			+ "2004, 2005. All Rights Reserved. "
			+ "IBM is a registered trademark of IBM Corp.";

	ServiceTracker configAdminTracker      = null;
	/**
	 * Set by addingService and cleared by removedService.
	 */
	BridgeManagementService bridgeMgmtService    = null;
	BundleContext context                  = null;
	private ServiceRegistration managedServiceReg  = null; 
	private ServiceRegistration managementServiceReg  = null; 

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// Stored before the tracker opens, because open can call addingService at once and that
		// method reads this field.
		this.context = context; 

		// Passing this activator as customizer routes tracker events to addingService and
		// removedService.
		configAdminTracker = new ServiceTracker
(
	context, "org.osgi.service.cm.ConfigurationAdmin", this);
		
		configAdminTracker.open();
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		try {
			// Null when no ConfigurationAdmin was tracked or removedService already ran.
			if (bridgeMgmtService != null) {
				bridgeMgmtService.stop();
			}
		} finally {
			// Closing the tracker calls removedService for each tracked ConfigurationAdmin, which
			// unregisters both services, also when the stop above failed.
			configAdminTracker.close();
		}
	}

	private void registerManagementService(BundleContext context, BridgeManagementService bridgeMgmtService, 
			ServiceTracker tracker) {

		Properties props = new Properties();

		props.put ("service.description", "Bridge Management service");     		 //$NON-NLS-1$  //$NON-NLS-2$
		props.put ("service.vendor", "IBM");                                             //$NON-NLS-1$  //$NON-NLS-2$
		// The pid is the BridgeManager class name, which differs from the ManagedService pid set
		// below.
		props.put ("service.pid", BridgeManager.class.getName());
	
		String serviceName = BridgeManager.class.getName();
		managementServiceReg = context.registerService(serviceName, bridgeMgmtService, props);
	}

	private void registerManagedService(BundleContext context, BridgeManagementService managedService) {

		Properties props = new Properties();

		// ConfigurationAdmin delivers configuration stored under this pid to the registered
		// ManagedService.
		props.put ("service.pid", BridgeManagementService.class.getName()); //$NON-NLS-1$
	
		String serviceName = ManagedService.class.getName();
		// Held while registering, so an updated() that ConfigurationAdmin calls at once on its own
		// thread waits until the registration is stored.
		synchronized (managedService) {
			managedServiceReg = context.registerService(serviceName, managedService, props);
		
			// Passes the service the registration that was just made for it.
			bridgeMgmtService.setManagedServiceRegistration(managedServiceReg);
		}
	}

	public Object getService(String serviceName) {
		return context.getService(
			context.getServiceReference(serviceName));
	}

	/**
	 * The tracker keeps the returned admin object and later hands it back to removedService.
	 */
	public Object addingService(ServiceReference reference) {
		ConfigurationAdmin configAdmin =
			(ConfigurationAdmin) context.getService(reference);

		// The service receives the tracker itself rather than the admin fetched above.
		bridgeMgmtService = new BridgeManagementService(configAdminTracker);

		registerManagedService(context, bridgeMgmtService);

		registerManagementService(context, bridgeMgmtService, configAdminTracker);

		return configAdmin;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		try {
			// A failed stop is only printed, so both unregistrations below still run.
			bridgeMgmtService.stop();
		} catch (BridgeManagementException e) {
			e.printStackTrace();
		}

		unregisterManagementService();
		
		unregisterManagedService();

		// Cleared so a later bundle stop skips stopping the service again.
		bridgeMgmtService = null;

		// Releases the admin obtained by getService in addingService.
		context.ungetService(reference);


	}

	private void unregisterManagementService() {
		managementServiceReg.unregister();

	}

	private void unregisterManagedService() {
		managedServiceReg.unregister();

	}
}
