package com.ibm.micro.bridge;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Utility methods for extracting configuration info from properties objects.
 */
public class BridgeProperties {

	// Generic properties
	public static final String TRANSFORMATION = "transformation";
	public static final String CONNECTION = "connection";

	// Route properties
	public static final String ROUTE = "route";
	public static final String ROUTE_NAME = ROUTE + ".name";
	public static final String DEFAULT_KEY = "name";

	// Source properties
	public static final String SOURCE_CONNECTION = "source." + CONNECTION;
	public static final String SOURCERESOURCE = "source.resource";

	// Resource properties
	public static final String RESOURCE_NAME = "name";

	// Target properties
	public static final String DEFAULT_CONNECTION = "target." + CONNECTION;

	// Connection properties
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String CLASS = "class"; // Dynamic class instantiation

	// Transformation properties
	public final static String TRANSFORMATION_INPUT = "input";

	public static final int DEFAULT_RETRY_IN_SECONDS = 10;

	/**
	 * Static helpers only; not meant to be instantiated.
	 */
	private BridgeProperties() {}

	/**
	 * Rip a properties list in one go. The properties are in the form:
	 * 
	 * <pre>
	 *    [prefix].0.chicken=egg 
	 *    [prefix].0.egg=bacon 
	 *    [prefix].1.duck=mango
	 *    [prefix].1.mango=butter
	 *    [prefix].2.monkey=beans
	 *    [prefix].2.parrot=jam
	 * </pre>
	 * 
	 * Each numbered group must contain propertyKey and is returned as one Properties object
	 * with the "[prefix].[n]." part removed from its keys.
	 */
	public static ArrayList getPropertiesList(Properties inputProperties, String propertyPrefix,
			String propertyKey) throws BridgeException {
		if (inputProperties == null) {
			throw new BridgeException(2210L);
		}
		if (propertyPrefix == null) {
			throw new BridgeException(2211L);
		}
		if (propertyKey == null) {
			throw new BridgeException(2212L);
		}

		ArrayList returnList = new ArrayList();
		int i = 0;
		boolean keepGoing = true;
		// Index n runs from 0 and stops at the first index with no keys, so a gap ends the scan:
		// with groups .0. and .2. only group 0 is returned.
		while (keepGoing) {
			// Every pass rescans all properties, so cost grows with groups times properties.
			Enumeration allProps = inputProperties.propertyNames();
			keepGoing = false;
			Properties returnProps = new Properties();
			while (allProps.hasMoreElements()) {
				String currentPropKey = (String) allProps.nextElement();
				currentPropKey = currentPropKey.trim();
				String currentPrefix = propertyPrefix + "." + i + ".";
				if (currentPropKey.startsWith(currentPrefix)) {
					try {
						// Each group must define propertyKey; if it is missing, error 2091 names
						// the key and the group prefix.
						getProperty(currentPrefix, inputProperties, propertyPrefix + "."
								+ i + "." + propertyKey);
					} catch (BridgeException e) {
						throw new BridgeException(2091L, new Object[] {
								propertyKey, currentPrefix });
					}
					keepGoing = true;

					// Strips "[prefix].[n].": for prefix "route" and key "route.12.name" the
					// search from index 6 finds '.' at 8, giving 9 and "name".
					int posOfProperty = currentPropKey.indexOf('.', propertyPrefix.length() + 1) + 1;
					returnProps.put(currentPropKey.substring(posOfProperty), getProperty(
							currentPrefix, inputProperties, currentPropKey));
				}
			}
			if (returnProps.size() > 0) {
				returnList.add(returnProps);
			}
			i++;
		}
		return returnList;
	}

	/**
	 * Gets the property. If it cannot be found, throw an exception and name the object (first
	 * parameter) that the property is needed by
	 * 
	 * @param name
	 *        The name of the object that needs the property.
	 * @param inputProperties
	 *        A properties object to retrieve a property from.
	 * @param propertyKey
	 *        The key of the property to be retrieved.
	 * @return The requested property.
	 * @throws BridgeException
	 *         Thrown when the property cannot be found.
	 */
	public static String getProperty(String name, Properties inputProperties, String propertyKey)
			throws BridgeException {
	
		// A null default means a missing key always ends in error 2091 here.
		String value = getProperty(inputProperties, propertyKey, null);
		if (value == null) {
			throw new BridgeException(2091L, new Object[] {
					propertyKey, name });
		}
		return value;
	}

	/**
	 * Gets the property. If it cannot be found, return a default.
	 * 
	 * @param inputProperties
	 *        A properties object to retrieve a property from.
	 * @param propertyKey
	 *        The key of the property to be retrieved.
	 * @param defaultValue
	 *        The default to return if the property cannot be found.
	 * @return The requested property or defaultValue if it cannot be found.
	 */
	public static String getProperty(Properties inputProperties, String propertyKey,
			String defaultValue) throws BridgeException {
	// Null properties throw 2210 even when a default is given.
	if (inputProperties == null) {
		// No properties
		throw new BridgeException(2210L, null);
	}
	// The key is trimmed before lookup, and the result is trimmed, including a returned default.
	String value = inputProperties.getProperty(propertyKey.trim(), defaultValue);
	if (value != null) {
		value = value.trim();
	}
	
	return value;
}
}
