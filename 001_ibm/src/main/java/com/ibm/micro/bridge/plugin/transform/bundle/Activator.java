/*
 * Builds a fixed list of nine transformation factories when the bundle activator is constructed,
 * and keeps that one list for every later activate and deactivate cycle. On activation it gives
 * each factory the imported serialization service, registers each factory with the shared
 * transformation registry, and starts the status monitor thread. Deactivation undoes this: it
 * unregisters the factories first, then clears their service, then cleans up the monitor thread.
 * All four loops walk the same list in the same order.
 */
package com.ibm.micro.bridge.plugin.transform.bundle;

import com.ibm.esc.oaf.base.framework.BaseBundleActivator;
import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.kimono.premises.bridge.util.WebSphereStatusMonitor;
import com.ibm.micro.bridge.plugin.transform.ALETagReadTransformationFactory;
import com.ibm.micro.bridge.plugin.transform.AlertTransformationFactory;
import com.ibm.micro.bridge.plugin.transform.ApplicationPingTransformationFactory;
import com.ibm.micro.bridge.plugin.transform.HeartbeatTransformationFactory;
import com.ibm.micro.bridge.plugin.transform.PremisesToEdgeTransformationFactory;
import com.ibm.micro.bridge.plugin.transform.PrintEventTransformationFactory;
import com.ibm.micro.bridge.plugin.transform.PrtJobStatusEventTransformationFactory;
import com.ibm.micro.bridge.plugin.transform.StartStopReadTransformationFactory;
import com.ibm.micro.bridge.plugin.transform.TagReadTransformationFactory;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafTransformationFactory;
import com.ibm.micro.bridge.registry.TransformationRegistry;
import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.registry.RegistryException;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import java.util.Vector;

public class Activator
extends BaseBundleActivator
{
  public Activator()
  {
    // Field initializers run before the constructor body, so the field's null initializer cannot
    // overwrite this list. A capacity of 10 holds the nine factories without growing.
    factories = new Vector(10);
    createFactories();
  }

  protected void activate()
  {
    // The service is set before registration, so no factory is registered without its encoding
    // service. Deactivate unregisters before clearing the service, so the same holds on the way
    // down.
    setEncodingServices();
    registerFactories();
    WebSphereStatusMonitor.initializeThread();
  }

  protected void deactivate()
  {
    unregisterFactories();
    unsetEncodingServices();
    WebSphereStatusMonitor.cleanupThread();
  }

  private void createFactories()
  {
    factories.add(new PremisesToEdgeTransformationFactory());
    factories.add(new AlertTransformationFactory());
    factories.add(new HeartbeatTransformationFactory());
    factories.add(new StartStopReadTransformationFactory());
    factories.add(new TagReadTransformationFactory());
    factories.add(new PrtJobStatusEventTransformationFactory());
    factories.add(new PrintEventTransformationFactory());
    factories.add(new ALETagReadTransformationFactory());
    factories.add(new ApplicationPingTransformationFactory());
  }

  private void registerFactories()
  {
    TransformationFactory factory;
    TransformationRegistry registry = TransformationRegistry.getInstance();
   
    // Each factory is tried on its own. A RegistryException is logged and the loop moves on, so
    // one failed registration does not stop the rest.
    for (int i = 0; i < factories.size(); i++)
    {
      factory = (TransformationFactory)factories.elementAt(i);

      try
      {
          LogUtility.logDebug(new StringBuffer("Registering TransformFactory: ").append(factory.getName()).toString());
           registry.registerTransformationFactory(factory);
      }
      catch (RegistryException registryException)
      {
        LogUtility.logError(new StringBuffer("Could not register TransformFactory: ").append(factory.getClass().getName()).toString(),
                                     registryException);
      }
    }
  }

  private void unregisterFactories()
  {
    TransformationFactory factory;
    TransformationRegistry registry = TransformationRegistry.getInstance();

    // As in registration, a failure to unregister one factory is logged and the remaining
    // factories are still unregistered.
    for (int i = 0; i < factories.size(); i++)
    {
      factory = (TransformationFactory)factories.elementAt(i);

      try
      {
          LogUtility.logDebug(new StringBuffer("UnRegistering TransformFactory: ").append(factory.getName()).toString());
          registry.unregisterTransformationFactory(factory);
      }
      catch (RegistryException registryException)
      {
        LogUtility.logError(new StringBuffer("Could not register TransformFactory: ").append(factory.getClass().getName()).toString(),
                                     registryException);
      }
    }
  }

  private void setEncodingServices()
  {
    MbafTransformationFactory factory;
    // The service is looked up once and the same instance is handed to every factory. Every list
    // element must be an MbafTransformationFactory, or the cast below throws ClassCastException.
    MicroBrokerSerializationService encodingService = (MicroBrokerSerializationService)getImportedService(MicroBrokerSerializationService.SERVICE_NAME);

    for (int i = 0; i < factories.size(); i++)
    {
      factory = (MbafTransformationFactory)factories.elementAt(i);
      factory.setEncodingService(encodingService);
    }
  }

  private void unsetEncodingServices()
  {
    MbafTransformationFactory factory;

    for (int i = 0; i < factories.size(); i++)
    {
      factory = (MbafTransformationFactory)factories.elementAt(i);
      // Clears the reference handed over in setEncodingServices for each factory in the list.
      factory.setEncodingService(null);
    }
  }
    
  /**
   * Filled once by createFactories in the constructor and only read after that.
   */
  private Vector factories = null;

}
