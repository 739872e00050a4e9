package com.ibm.micro.bridge.bundle;

import com.ibm.micro.bridge.registry.TransformationRegistry;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	
	/**
	 * Class objects are looked up on first registration and cached in these fields for later
	 * calls.
	 */
	static Class transformationRegistryClass;
	static Class transformationRegistryServiceClass;
	
	public void start(BundleContext context) throws Exception {
		
		registerTranformationRegistryService(context);
	}

	public void stop(BundleContext context) throws Exception {
		
		// Resets the shared registry instance that start registered as the service.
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
        // The service PID is the registry class name.
        props.put("service.pid", ((transformationRegistryClass == null ? (transformationRegistryClass =
                        loadClass("com.ibm.micro.bridge.registry.TransformationRegistry")) : transformationRegistryClass)).getName());
        // The singleton registry is published under the TransformationRegistryService interface
        // name.
        context.registerService(((transformationRegistryServiceClass == null ? (transformationRegistryServiceClass =
                        loadClass("com.ibm.micro.bridge.registry.TransformationRegistryService")) : transformationRegistryServiceClass)).getName(), TransformationRegistry
                .getInstance(), props);
    }
	
    /**
     * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError, which
     * aborts bundle start.
     */
    static Class loadClass(String s) {
    	
        try {
        	
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception) {
        	
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }	

}
