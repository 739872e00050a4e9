/*
 * Stand-in for the RFID platform's base bundle activator: only the members that the premises
 * transformations bundle calls. start calls activate, stop calls deactivate, and imported
 * services are looked up through the bundle's BundleContext.
 */
package com.ibm.esc.oaf.base.framework;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Base class for bundle activators: subclasses override {@link #activate()} and
 * {@link #deactivate()} and reach services with {@link #getImportedService(String)}.
 */
public abstract class BaseBundleActivator implements BundleActivator
{
  /** The context of the started bundle; null while stopped. */
  private BundleContext context;

  /**
   * Keeps the bundle context and calls {@link #activate()}.
   *
   * @see BundleActivator#start(BundleContext)
   */
  public void start(BundleContext context) throws Exception
  {
    this.context = context;
    activate();
  }

  /**
   * Calls {@link #deactivate()} and drops the bundle context.
   *
   * @see BundleActivator#stop(BundleContext)
   */
  public void stop(BundleContext context) throws Exception
  {
    try
    {
      deactivate();
    }
    finally
    {
      this.context = null;
    }
  }

  /**
   * Called when the bundle starts.
   */
  protected void activate()
  {
    // intentionally blank
  }

  /**
   * Called when the bundle stops.
   */
  protected void deactivate()
  {
    // intentionally blank
  }

  /**
   * Returns a service registered under the given name.
   *
   * @param name the service (interface) name
   * @return the service, or null when none is registered or the bundle is not started
   */
  protected Object getImportedService(String name)
  {
    if (context == null)
    {
      return null;
    }
    ServiceReference reference = context.getServiceReference(name);
    return reference == null ? null : context.getService(reference);
  }
}
