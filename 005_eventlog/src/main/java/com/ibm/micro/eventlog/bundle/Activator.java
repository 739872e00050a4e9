/*
 * Hooks the event log into the OSGi bundle lifecycle, closing it when the framework stops the
 * bundle.
 */
package com.ibm.micro.eventlog.bundle;

import com.ibm.micro.eventlog.EventLog;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/**
	 * Starting does no setup.
	 */
	public void start(BundleContext bundleContext) throws Exception {
	}

	public void stop(BundleContext bundleContext) throws Exception {
		EventLog.close();
	}
}
