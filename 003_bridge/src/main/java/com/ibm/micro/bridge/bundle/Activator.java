/*
 * OSGi bundle activator that, on start, registers the TransformationRegistry instance under the
 * TransformationRegistryService interface name, and on stop resets that instance. The service
 * carries description, vendor and pid properties so that other bundles can find and identify it.
 */
package com.ibm.micro.bridge.bundle;

import com.ibm.micro.bridge.registry.TransformationRegistry;
import com.ibm.micro.bridge.registry.TransformationRegistryService;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	
	public void start(BundleContext context) throws Exception {
		
		registerTranformationRegistryService(context);
	}

	public void stop(BundleContext context) throws Exception {
		
		// The registry comes from getInstance() rather than from this activator, so its state
		// would outlive the bundle if it were not reset here; the OSGi framework itself
		// unregisters the service when the bundle stops.
		TransformationRegistry.getInstance().reset();
	}

    /**
     * Register tranformation registry service
     * 
     * @param context
     */	
    private void registerTranformationRegistryService(BundleContext context) {
		
        Properties props = new Properties();
        props.put("service.description", "Bridge transformations registry service");
        props.put("service.vendor", "IBM");
        // The persistent identity given to the service is the registry's class name.
        props.put("service.pid", TransformationRegistry.class.getName());
        context.registerService(TransformationRegistryService.class.getName(), TransformationRegistry
                .getInstance(), props);
    }

}
