package com.ibm.micro.osgi;

import com.ibm.micro.Microbroker;
import com.ibm.micro.management.MicrobrokerManager;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This MicrobrokerManagementActivator is also a ServiceTrackerCustomizer. It will
 * be notified when ConfigurationAdmin service comes available or is gone.
 *
 */
public class MicrobrokerManagementActivator implements BundleActivator, ServiceTrackerCustomizer {
public final static String copyright =
	"Licensed Materials - Property of Example Corp. (C) Copyright Example Corp. 2004, 2005. " +
	"All Rights Reserved. Example Corp is a registered trademark of Example Corp.";    
	private ServiceTracker configAdminTracker = null;
	private ServiceTracker brokerRDBTracker = null;
	private MicrobrokerManagementService microbrokerMgmtService = null;
	private BundleContext context = null;
	private int maxWaitingInterval = 20000;
	private Object regLock = null;
	private ServiceRegistration managedServiceReg = null;
    private ServiceRegistration managementServiceReg = null;

	
	public MicrobrokerManagementActivator() {
		regLock = new Object();
	}
	

	public void start(BundleContext context) throws Exception {
		this.context = context;
		// Register with the Microbroker so that it can get access to an RDB service, 
		// if it needs to
		Microbroker.OSGI_ACTIVATOR = this;
		// Uses no customizer, so the tracked object is the persistence service itself. It is only
		// queried by the management service.
		brokerRDBTracker = new ServiceTracker(context, "com.ibm.micro.persist.PubSubPersistence", null);
		brokerRDBTracker.open();
		// Opened last: when ConfigurationAdmin is already there, open() creates the management
		// service at once, and it needs the tracker above.
		//Make sure ConfigurationAdmin service is available before we register the ManagedService
		configAdminTracker = new ServiceTracker(context, "org.osgi.service.cm.ConfigurationAdmin", this);
		configAdminTracker.open();
	}

	public void stop(BundleContext context) throws Exception {
		
		// Stop the Microbroker, if it is running
		if (microbrokerMgmtService != null) {
			microbrokerMgmtService.stop();
		}
		
		// Closing the tracker calls removedService for a tracked ConfigurationAdmin. That stops
		// the broker again and unregisters both services.
		configAdminTracker.close();
		brokerRDBTracker.close();
	}
	
	private void registerManagementService(BundleContext context, MicrobrokerManagementService microbrokerMgmtService, ServiceTracker tracker) {

		// Register the manager with the OSGi framework
		Properties props = new Properties();
		props.put(Constants.SERVICE_DESCRIPTION, "Microbroker Management service");
		props.put(Constants.SERVICE_VENDOR, "Example Corp");
		// The management service gets a different PID from the managed service, so configuration
		// for the broker is not routed to this registration.
		props.put(Constants.SERVICE_PID,MicrobrokerManager.class.getName());
		
		String serviceName = MicrobrokerManager.class.getName();
		managementServiceReg = context.registerService(serviceName, microbrokerMgmtService, props);
	}

	private void registerManagedService(BundleContext context, MicrobrokerManagementService microbrokerMgmtService) {
		
		Properties managedProps = new Properties();
		// ConfigurationAdmin delivers configuration by PID. This must match the PID the service
		// passes to getConfiguration, or updated() never receives the broker settings.
		managedProps.put(Constants.SERVICE_PID, MicrobrokerManagementService.class.getName());
		String managedServiceName = ManagedService.class.getName();
		// The lock is shared with the service, whose updated() takes it before using the stored
		// registration. ConfigurationAdmin may call updated() as soon as registerService returns,
		// so it waits here until setManagedServiceRegistration has run.
		synchronized (regLock) {
			managedServiceReg = context.registerService(managedServiceName, microbrokerMgmtService, managedProps);
			microbrokerMgmtService.setManagedServiceRegistration(managedServiceReg);
		}
	}
	
	/**
	 * Resolves the current reference for the given class name on every call.
	 */
	public Object getService(String serviceName) {
		return context.getService(context.getServiceReference(serviceName));
	}

	/**
	 * Called when ConfigurationAdmin service comes available
	 */
	public Object addingService(ServiceReference reference) {
		// The returned object becomes the tracked service. The tracker's getService then hands it
		// to the management service.
		ConfigurationAdmin configAdmin = (ConfigurationAdmin) context.getService(reference);
		// We can now start the MicrobrokerManagementService
		// Tell it about the tracker so it can get the ConfigurationAdmin service
		microbrokerMgmtService = new MicrobrokerManagementService(configAdminTracker, brokerRDBTracker);
		microbrokerMgmtService.setRegLock(regLock);
		// In order for us to receive update() callbacks on the MicrobrokerManagementService
		// we have to register it as a ManagedService
		registerManagedService(context, microbrokerMgmtService);
        
		// Register the MicrobrokerManagementService as the MicrobrokerManager
		registerManagementService(context, microbrokerMgmtService, configAdminTracker);
		return configAdmin;
	}

	/**
	 * Called when ConfigurationAdmin service changes in some way.
	 */
	public void modifiedService(ServiceReference reference, Object service) {
	}
	
	/**
	 * Called when ConfigurationAdmin service goes away.
	 */
	public void removedService(ServiceReference reference, Object service) {
		// The broker is stopped before either registration goes away. Only then does the field
		// drop the service.
		microbrokerMgmtService.stop();
		unregisterManagementService();
        unregisterManagedService();
		microbrokerMgmtService = null;
		context.ungetService(reference);
	}
	
	
	/**
	 * Unregisters the MicrobrokerManagementService so that no one can access it.
	 */
	private void unregisterManagementService() {
		managementServiceReg.unregister();
	}
	
	/**
	 * Stops the MicrobrokerManagementService from receiving configuration updates.
	 */
	private void unregisterManagedService() {
		managedServiceReg.unregister();
	}

}
