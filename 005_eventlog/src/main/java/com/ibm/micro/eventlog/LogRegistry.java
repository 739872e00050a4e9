package com.ibm.micro.eventlog;

import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.registry.Registry;
import com.ibm.micro.registry.RegistryException;

/**
 * The log registry declares the interface for locating and using named, available 
 * logging implementations through the component registry.
 */
public class LogRegistry {
    /**
     * The component registry
     */
    private Registry registry = null;

    /**
     * Constructs a LogRegistry using the Registry singleton.
     */
    protected LogRegistry() {
        // The registry is fetched once here and kept for the life of this object.
        registry = Registry.getRegistry();
    }

    /**
     * Adds a listener for the named destination.
     * @param logDestinationName The name of the log destination
     * @param listener The listener to be notified when the named
     * log destination becomes available or changes state.
     */
    public void addDestinationListener(String logDestinationName, ProviderListener listener) {
        // submit the destination listener to the registry
        registry.addComponentListener(logDestinationName, LogDestination.TYPE, listener);
    }

    /**
     * Returns the specified destination from the registry.
     * @param logDestinationName
     * @param listener The listener passed to the registry
     * @return LogDestination The log destination
     */
    public LogDestination getLogDestination(String logDestinationName, ProviderListener listener)
            throws Exception {
        // The returned component is cast, so anything registered under the destination type must
        // implement LogDestination, or a ClassCastException is thrown.
        return
                (LogDestination) registry.getComponent(
                        logDestinationName,
                        LogDestination.TYPE,
                        listener);

    }

    /**
     * @return The list of registered log providers
     */
    public LogDestination[] listAvailableDestinations() {
        // search for all destinations in the registry
        Provider providers[] = registry.listComponents(LogDestination.TYPE);
        // The result has one entry per provider, in the order the registry returns them; no
        // providers gives an empty array.
        int destinationCount = providers.length;
        LogDestination destinations[] = new LogDestination[destinationCount];

        for (int i = 0; i < destinationCount; i++) {
            // Each provider is cast, so a provider that is not a LogDestination throws
            // ClassCastException here.
            destinations[i] = (LogDestination) providers[i];
        }
        return destinations;
    }

    /**
     * Registers an implementation of the destination with the registry.
     * @param service A service provider of the log destination type
     * @throws RegistryException
     */
    public void registerLogDestination(Provider service) throws RegistryException {
        registry.registerComponent(service);
    }

    /**
     * Removes a destination listener
     * @param logDestinationName The name of the destination the listener
     * is associated with
     * @param listener The listener to be unregistered
     */
    public void removeDestinationListener(String logDestinationName, ProviderListener listener) {
        // The type is always LogDestination.TYPE, matching addDestinationListener.
        registry.removeComponentListener(logDestinationName, LogDestination.TYPE, listener);
    }

    /**
     * Unregisters the log destination from the registry.
     * @param service The log destination implementation to unregister
     */
    public void unregisterLogDestination(Provider service) throws RegistryException {
        registry.unregisterComponent(service);
    }
}
