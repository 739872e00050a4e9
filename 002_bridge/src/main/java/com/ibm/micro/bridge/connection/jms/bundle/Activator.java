/*
 * Registers a JMS source and a JMS target protocol handler factory with the
 * ProtocolHandlerRegistry singleton when the OSGi bundle starts, and unregisters them when it
 * stops. The two fields keep the registered instances so that stop removes exactly the objects
 * that start added.
 */
package com.ibm.micro.bridge.connection.jms.bundle;

import com.ibm.micro.bridge.handler.jms.JMSSourceProtocolHandlerFactory;
import com.ibm.micro.bridge.handler.jms.JMSTargetProtocolHandlerFactory;
import com.ibm.micro.bridge.registry.ProtocolHandlerRegistry;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {


	/**
	 * Both stay null until start runs and are set back to null by stop.
	 */
	JMSSourceProtocolHandlerFactory srcPHFactory = null;
	JMSTargetProtocolHandlerFactory targetPHFactory = null;

	public void start(BundleContext context) throws Exception {
		srcPHFactory = new JMSSourceProtocolHandlerFactory();
		targetPHFactory = new JMSTargetProtocolHandlerFactory();
		ProtocolHandlerRegistry.getInstance().registerProtocolHandlerFactory(srcPHFactory);
		ProtocolHandlerRegistry.getInstance().registerProtocolHandlerFactory(targetPHFactory);
	}

	public void stop(BundleContext context) throws Exception {
		ProtocolHandlerRegistry.getInstance().unregisterProtocolHandlerFactory(srcPHFactory);
		ProtocolHandlerRegistry.getInstance().unregisterProtocolHandlerFactory(targetPHFactory);
		// Dropping the references means the stopped bundle no longer holds the factories.
		srcPHFactory = null;
		targetPHFactory = null;
	}

}
