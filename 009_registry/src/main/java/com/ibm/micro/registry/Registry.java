package com.ibm.micro.registry;

import java.util.Enumeration;
import java.util.Vector;

/** Registry allows components to register themselves.
 * 	It has only one method dedicated to provider registration, a generic method which does not commit the Registry to what kind of component it is handling.
 *  This is useful for some applications.
 */
public class Registry  
{
	private static Registry singleton;
	private Vector entries;

	/** Creates a <code>Registry</code> object.
	 * Registry can be accessed globally through getRegistry() static method
	 */
	public Registry() 
	{
		entries = new Vector();
	}

	/** retrieves the current <code>Registry</code>.
	 * Creates a new one if none exists.
	 * @return 	the current <code>Registry</code>
	 * @see 	Registry
	 */
	public static synchronized Registry getRegistry() 
	{
		// The constructor is public, so this shared instance need not be the only Registry; it is
		// built on first request and reused afterwards.
		if (singleton == null) {
			singleton = new Registry();
		}
		
		return singleton;
	}
	
     /**
      * A component registers itself through this method (internally called by a compoent).
      * The same component should not be registered twice. The Registered component is searched by name and type. 
      * If found, its status is changed as registered and all the listeners are notified. 
      * If not found, a new entry is added to the entries vector.
      * @param s the new component
       * @exception 	RegistryException	raised when the provider is already registered.
     * @see Provider#getName() 
     * @see Provider#getType() 
      */	
	public void registerComponent(Provider s) throws RegistryException {
		// The lookup and the update run under one lock on entries, so two registrations of the
		// same name and type cannot both see no entry.
		synchronized(entries) {
			//search and register the entry in the same step
			RegistryEntry e = findEntry(s.getName(), s.getType());
			if ( e != null ) {
				// An entry with no component was left by unregisterComponent or made by
				// addComponentListener; only an entry holding a component counts as a duplicate.
				if ( e.getComponent() != null ) {
					throw new RegistryException("Component already registered " + e.toString() );
				}
				
				e.setComponent(s);
				
				//notify the listeners
				Vector listeners = e.getListeners();
				if ( listeners != null ) {
					Enumeration en = e.getListeners().elements();
					while ( en.hasMoreElements() ) {
						ProviderListener l = (ProviderListener)en.nextElement();
						// Listeners run while the entries lock is held.
						l.serviceRegistered(s);
					}
				}
			} else {
				//no entry yet, add a new one holding only this component
				e = new RegistryEntry(s);
				entries.add(e);
			}
		}
	}

	/** A component uses this method to unregister itself (usually called by component).
	 * This method searches for the component to be unregistered. If found, listeners are
	 * notified to avoid them refer to the disappearing component. Component is invalidated as well.
	 * @param	s the component to be removed
	 * @see Provider#getName() 
	 * @see Provider#getType() 
	 */
	public void unregisterComponent(Provider s) throws RegistryException {
		synchronized(entries) {
			RegistryEntry e = findEntry(s.getName(), s.getType());
			if ( e != null ) {
				//give notification to the listeners
				Vector listeners = e.getListeners();
				if ( listeners != null ) {
					Enumeration en = e.getListeners().elements();
					while ( en.hasMoreElements() ) {
						ProviderListener l = (ProviderListener)en.nextElement();
						l.serviceUnregistered(s);
					}
				}
				
				// The entry stays in place with its listeners, so a later registerComponent with
				// the same name and type reuses it and notifies them.
				e.setComponent(null);
			}
		}
	}
	
     /**
      * A component uses this method to retrieve the registered component by its name and type.
      * If such component is found, then the new listener is added to the listener list of the entry in the Registry.
      * @param compName the registered component name
      * @param compType the registered component type
      * @param user the new listener
      * @return null if component is not found, the component otherwise.
      */
	public Provider getComponent(String compName, String compType,  ProviderListener user ) 
	{
		RegistryEntry e = findEntry(compName, compType);
		
		//make sure the registry entry exists and that the registered component is really active
		if ( e != null && e.getComponent() != null ) {
			// The caller becomes a listener without a serviceRegistered call, since it already
			// holds the returned component.
			if ( e.getListeners().contains(user) == false ) {
				e.getListeners().addElement(user);
			}
			
			return e.getComponent();
		} else {
			return null;
		}
	}

	/** returns the list of providers of a certain type.
	 * @param compType the type of the providers to be listed
	 * @return a array of the matching providers.
	 * @see Provider#getType() 
	 */
	public Provider [] listComponents(String compType) {
		Vector pvec = new Vector();
		Enumeration en = entries.elements();
		//first collect the active components of the requested type
		while ( en.hasMoreElements() ) {
			RegistryEntry re = (RegistryEntry)en.nextElement();

			if ( re.getType().equals(compType) && re.getComponent() != null) { 		
				pvec.add(re.getComponent());
			}
		}

		int i, size = pvec.size();
		// No match yields a zero-length array, never null.
		Provider [] providers = new Provider[size];

		for ( i = 0; i < size; i++ ) {
			providers[i] = (Provider)pvec.elementAt(i);
		}

		return providers;
	}

	/** Adds a listener to the the list of listeners for a given component.
	 * If the component is not found, a new Registry Entry is created and added to the list in order to collect the listeners anyway.
	 * If a entry with same name exists and same listener is not in the list, the new listener is added.
	 * If the listerner is already in the list, no operation is performed.
	 * @param componentName the name of the component
	 * @param componentType the type of the component
	 * @param user the listener to add
	 */
	public void addComponentListener(String componentName,  String componentType, ProviderListener user) {
		// Under the lock of registerComponent, so the two cannot each add an entry for one name and type.
		synchronized(entries) {
			RegistryEntry e = findEntry(componentName, componentType);
			if ( e == null ) {
				//the User has called listen on a non existing component. Create it so if it appears later, it can be handled.

				e = new RegistryEntry();							
				e.setName(componentName);
				e.setType(componentType);
				// This listener gets serviceRegistered only when a component with this name and type
				// later registers.
				e.getListeners().addElement(user);

				entries.addElement(e);
			} else if ( e.getListeners().contains(user) == false ) {
				e.getListeners().addElement(user);
				// A component is already active, so the new listener is told at once rather than
				// waiting for a registration.
				if ( e.getComponent() != null ) user.serviceRegistered(e.getComponent());				
			}
		}
	}

	/** removes a listerner for the list of listeners of a given component
	 * @param componentName the component name to be searched for the listener
	 * @param componentType the component type to be searched for the listener
	 * @param user the listener to be removed
	 */
	public void removeComponentListener(String componentName, String componentType,	ProviderListener user) {
		RegistryEntry e = findEntry(componentName, componentType);
		if ( e != null ) {
			Vector listeners = e.getListeners();

			if ( listeners != null && listeners.contains(user)) {
				listeners.remove(user);
			}
		}
	}

	private RegistryEntry findEntry(String compName, String compType) {		
		// A null name or type matches no entry, so such a lookup always reports absence.
		if ( compName == null || compType == null ) {
			return null;
		}
		Enumeration en = entries.elements();
		while ( en.hasMoreElements() ) {
			RegistryEntry e = (RegistryEntry)en.nextElement();
			// Name and type together form the key, and the first matching entry is returned.
			if ( compName.equals(e.getName()) && compType.equals(e.getType()) ) {
				return e;
			}
		}
		return null;		
	}
}
