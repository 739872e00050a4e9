/*
 * Activator of the stubs bundle: registers the stand-in MBAF serialization service
 * (com.ibm.witt.mbaf.MicroBrokerSerializer) under MicroBrokerSerializationService.SERVICE_NAME,
 * as the RFID platform would, for the premises transformations bundle to import.
 */
package com.ibm.witt.mbaf.bundle;

import com.ibm.witt.mbaf.MicroBrokerSerializer;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the MBAF serialization service while the stubs bundle runs.
 */
public class Activator implements BundleActivator
{
  private ServiceRegistration registration;

  public void start(BundleContext context)
  {
    registration = context.registerService(MicroBrokerSerializationService.SERVICE_NAME,
        new MicroBrokerSerializer(), null);
  }

  public void stop(BundleContext context)
  {
    registration.unregister();
    registration = null;
  }
}
