/*
 * Registers an RDBPersistence instance as an OSGi service under the name
 * "com.ibm.micro.persist.PubSubPersistence" when the bundle starts, and withdraws it when the
 * bundle stops.
 */
package com.ibm.micro.persist.rdb;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class RDBPluginActivator implements BundleActivator 
{
	ServiceRegistration regModule;

	public void start(BundleContext context) throws Exception 
	{
		RDBPersistence  persistence = new RDBPersistence();
		System.out.println( "Registering Micro-Broker RDB Service...");
		this.regModule = context.registerService("com.ibm.micro.persist." +
					"PubSubPersistence",	persistence, null );
	}

	public void stop(BundleContext context) throws Exception 
	{
		if (this.regModule != null)
		{
			System.out.println( "Unregistering RDB Service...");
			this.regModule.unregister();
		}
		// Clearing the handle makes a repeated stop skip unregistering.
		this.regModule = null;
	}
}
