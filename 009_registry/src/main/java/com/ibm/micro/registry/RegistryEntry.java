/*
 * Holds one registry slot keyed by a type and a name, with the Provider filling it (possibly null)
 * and a Vector of listeners kept for it.
 */
package com.ibm.micro.registry;

import java.util.Vector;

/**
 * An entry in the registry, which may or may not yet have a component
 * registered to it
 */
public class RegistryEntry {
    // fields for maintaining registrations
    private Vector listeners;

    private String type, name;
    private Provider component;

    /**
     * Leaves type, name and component null until the setters fill them; only the listener Vector
     * is created.
     */
    public RegistryEntry() {
        listeners = new Vector();
    }

    public RegistryEntry(Provider component) {
        listeners = new Vector();
        type = component.getType();
        name = component.getName();
        this.component = component;
    }

    public Provider getComponent() {
        return component;
    }

    public Vector getListeners() {
        return listeners;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Type and name are not refreshed here, so they keep the values set by the constructor or
     * setters.
     */
    public void setComponent(Provider component) {
        this.component = component;
    }

    public void setListeners(Vector listeners) {
        this.listeners = listeners;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public String toString() {
        return "MicrobrokerComponent:" + type + ":" + name;
    }

}
