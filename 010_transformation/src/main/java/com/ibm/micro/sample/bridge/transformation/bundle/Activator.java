/*
 * Registers a ReportByExceptionFactory with a TransformationRegistryService whenever the service
 * tracker finds one, and unregisters it when the bundle stops. start must run first, since it
 * creates the factory and tracker used by the callbacks. regService holds the registry last
 * obtained and is cleared when that service goes away.
 */
package com.ibm.micro.sample.bridge.transformation.bundle;

import com.ibm.micro.bridge.registry.TransformationRegistryService;
import com.ibm.micro.registry.RegistryException;
import com.ibm.micro.sample.bridge.transformation.ReportByExceptionFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Class Activator is used to register/unregister ReportByExceptionFactory with the
 * TransformationRegistryService.
 *
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer
{
	BundleContext context = null;
	ServiceTracker transformationST = null;
	TransformationRegistryService regService = null;
	ReportByExceptionFactory rbeFactory = null;

	public void start(BundleContext context)
	{
		this.context = context;
		rbeFactory = new ReportByExceptionFactory();
		// Passing this as the customizer routes tracker events to addingService and
		// removedService.
		transformationST = new ServiceTracker(context, TransformationRegistryService.class.getName(), this);
		transformationST.open();
	}

	public void stop(BundleContext context)
	{		
		// Null when no registry was found or it was removed, so unregistering is skipped.
		if (regService != null)
		{
			try
			{
				regService.unregisterTransformationFactory(rbeFactory);
			}
			catch(RegistryException e)
			{
				e.printStackTrace();
			}
		}
		transformationST.close();

		context = null;
		rbeFactory = null;
		regService = null;
	}

	public Object addingService(ServiceReference reference)
	{
		regService = (TransformationRegistryService)context.getService(reference);
		try
		{
			regService.registerTransformationFactory(rbeFactory);
		}
		catch(RegistryException e)
		{
			e.printStackTrace();
		}
		// Returning the service object tells the tracker to keep tracking it.
		return regService;
	}

	public void modifiedService(ServiceReference reference, Object service)
	{
	}

	public void removedService(ServiceReference reference, Object service)
	{
		if (service == regService)
		{
			regService = null;
		}
		// Releases the reference taken by getService in addingService.
		context.ungetService(reference);
	}
}
