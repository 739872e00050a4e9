package com.ibm.micro.bridge;

import com.ibm.micro.bridge.administration.AdminProcessor;
import com.ibm.micro.bridge.connection.MQTTBridgeConnection;
import com.ibm.micro.bridge.handler.ProtocolHandler;
import com.ibm.micro.bridge.handler.ProtocolHandlerFactory;
import com.ibm.micro.bridge.handler.mqtt.MQTTSourceProtocolHandlerFactory;
import com.ibm.micro.bridge.handler.mqtt.MQTTTargetProtocolHandlerFactory;
import com.ibm.micro.bridge.registry.ProtocolHandlerRegistry;
import com.ibm.micro.bridge.registry.TransformationRegistry;
import com.ibm.micro.bridge.transformation.AddPrefixToResourceNameFactory;
import com.ibm.micro.bridge.transformation.AddSuffixToResourceNameFactory;
import com.ibm.micro.bridge.transformation.SetResourceNameFactory;
import com.ibm.micro.bridge.transformation.SetResourceNameFromSourceFactory;
import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.registry.RegistryException;
import com.ibm.micro.trace.core.Trace;
import com.ibm.micro.trace.types.TraceGroup;
import com.ibm.mqtt.MqttException;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The <code>Bridge</code> class is the main entry point for the bridge. Only a single instance of <code>Bridge</code>
 * can exist per instance of the Java Virtual Machine. It 
 * keeps track of all resources used by the bridge and has knowledge of the bridge 
 * routes.
 */
public class Bridge {
	private static final String ADMIN_CONNECTION = "admin.connection";
	private static final String ADMIN_PASSWORD = "admin.password";
	private static final String ADMIN_TOPIC = "admin.topic";
	private static final String ADMIN_USERNAME = "admin.username";
	private static final String BRIDGE_IDENTIFIER = "bridge";
	private static final String BRIDGE_MSG_CAT_NAME = "com.ibm.micro.bridge.bridgemsgs";

	private static final String BRIDGE_NAME_KEY = "bridge.name";
	public static final String copyright = "Licensed Materials - Property of IBM. (C) Copyright IBM Corp. 2004, 2005. All Rights Reserved. IBM is a registered trademark of IBM Corp.";
	public static final String DATA_DIR_KEY = "bridge.data.dir";
	public static final String DEFAULT_PROPERTIES_FILE = "bridge.properties";
	private static String OLD_MQTT_CONNECTION_CLASS = "com.ibm.micro.bridge.connection.mqtt.MQTTConnection";
	private static String OLD_MQJMS_CONNECTION_CLASS = "com.ibm.micro.bridge.connection.mqjms.MQJMSConnection";
	public static String MQTT_CONNECTION_CLASS_ALIAS = "MQTT";
	public static String MQJMS_CONNECTION_CLASS_ALIAS = "MQJMS";
	private static String MQJMS_CONNECTION_CLASS =  "com.ibm.micro.bridge.connection.jms.JMSBridgeConnection";
	public static String SOURCE = "source.";
	public static String TARGET = "target.";
//	 Management subdirectory names
	private static String TRACE_SUBDIR = "trace";
	private static String DUMP_SUBDIR = "dump";
	// List of protocol handler factories instantiated by this Bridge.
	private Vector protocolHandlerFactories = new Vector();
	// List of translation factories instantiated by this Bridge.
	private Vector transformationFactories = new Vector();
	
	private static Bridge instance = null; // single instance of this class held here
	private static Trace bridgeTrace = null;
	private static TraceGroup bridgeTraceGroup = new TraceGroup();
	
	private BridgeThreadGroup bridgeThreadGroup = null;
	
	private AdminProcessor adminProcessor; // processor for administrative messages
	private Properties adminProperties = new Properties(); // admin properties
	private BridgeHashtable protocolHandlerPropertiesTable; // properties for each protocol handler keyed by protocol handler name
	private BridgeHashtable protocolHandlerTable; // protocol handlers keyed by route name and protocol handler name
	private String dataDirectory = null;
	private ProtocolHandlerFactoryListener factoryListener = null;
	private ComponentLog log; // logging for the Bridge itself
	private BridgeHashtable mediationPropertiesTable; // translation rules for the Bridge
	private String name = null;
	private ArrayList routePropertiesList; // Bridge route definitions
	private ArrayList routeTable; // list of instatiated routes
	
	/**
	 * Retrieve the single per JVM trace instance for this Bridge.
	 * 
	 * @return the trace instance for this Bridge
	 */
	public static Trace getTrace() {
		// Created on first use and then reused for every later call.
		if (bridgeTrace == null)
			bridgeTrace = getTraceGroup().newPerThreadTrace("BridgeTrace");
		return bridgeTrace;
	}
	
	/**
	 * Get the single per JVM instance of tracegroup, used by Bridge for tracing.
	 * 
	 * @return the instance of <code>TraceGroup</code> 
	 */
	public static TraceGroup getTraceGroup() { return bridgeTraceGroup; }
	
	/**
	 * Return the single per instance of Bridge.
	 * 
	 * @return the Bridge instance for this JVM
	 */
	public synchronized static Bridge getBridge() {
		// Synchronized so concurrent first calls share one instance.
		if (instance == null) { instance = new Bridge();	}
		return instance;
	}
	
	/**
	 * Completely sets the instance.
	 * 
	 * @param newInstance instance of Bridge
	 */
	protected synchronized static void setBridge(Bridge newInstance) {
		// Replaces the single instance returned by getBridge().
		instance = newInstance;
	}
	
	/**
	 * Constructor - initially only created from getBridge().
	 */
	protected Bridge() {
		// we don't do anything in here. The constructor is protected to prevent
		// any instance of Bridge unless it comes through the static getBridge()
		// method.
	}
	
	public ProtocolHandler createProtocolHandler(Properties connectionProperties, boolean source)
			throws BridgeException {
		ProtocolHandler newProtocolHandler = null;
		String connectionClass;
		
		// A connection without a class value fails with 2205.
		if ((connectionClass = BridgeProperties.getProperty(connectionProperties, "class", null)) != null) {
			try {
				// Combine protocol name and source / target to generate protocol handler alias
				String alias;
				if (source)
					alias = SOURCE + connectionClass;
				else
					alias = TARGET + connectionClass;
				
				// The alias is the role prefix plus the stored class value, for example
				// "target.MQTT".
				ProtocolHandlerFactory protocolHandlerFactory = ProtocolHandlerRegistry.getInstance().getProtocolHandlerFactory(alias, factoryListener);
					
			    if (protocolHandlerFactory == null) {
					throw new BridgeException(2203L, new Object[]{connectionClass});
				}
				newProtocolHandler = protocolHandlerFactory.getProtocolHandler();
				getTrace().traceOneArg((byte) 1, this, (short) 601, newProtocolHandler.getClass());

			} catch (BridgeException e) {
				// Rethrown as is so the generic catch below does not rewrap it as 2204.
				throw e;
			} catch (Exception e) {
				throw new BridgeException(2204L, new Object[]{connectionClass, e.getMessage()});
			}
		} else {
			throw new BridgeException(2205L, new Object[]{connectionClass});
		}
		return newProtocolHandler;
	}
	
	// Map connection aliases and old class names to full class names, prefixed with source or target
	private String mapConnectionAlias(String alias, boolean source) {
		// Returns the full class name with the role prefix. For example, ("mqtt", true) gives
		// "source." followed by the name of the loaded MQTTBridgeConnection class. Unknown aliases
		// are prefixed unchanged.
		String mappedAlias;
		if (alias.equalsIgnoreCase(OLD_MQTT_CONNECTION_CLASS) || alias.equalsIgnoreCase(MQTT_CONNECTION_CLASS_ALIAS)) {
			mappedAlias = MQTTBridgeConnection.class.getName();
		} else if (alias.equalsIgnoreCase(OLD_MQJMS_CONNECTION_CLASS) || alias.equalsIgnoreCase(MQJMS_CONNECTION_CLASS_ALIAS)) {
			mappedAlias = MQJMS_CONNECTION_CLASS;
		} else mappedAlias = alias;
		
		if (source) {
			mappedAlias = SOURCE + mappedAlias;
		} else {
			mappedAlias = TARGET + mappedAlias;
		}
		
		return mappedAlias;
	}
	
	// Map bridge connection class names to aliases
	private String mapConnectionAlias(String alias) {
		// Maps old or full connection class names to their short alias, ignoring case. Unknown
		// values are returned unchanged. Unless the alias equals OLD_MQTT_CONNECTION_CLASS, the
		// second test always runs and loads MQTTBridgeConnection, so a missing class raises
		// NoClassDefFoundError for any alias.
		String mappedAlias;
		if (alias.equalsIgnoreCase(OLD_MQTT_CONNECTION_CLASS)
				|| alias.equalsIgnoreCase(MQTTBridgeConnection.class.getName())) {
			mappedAlias = MQTT_CONNECTION_CLASS_ALIAS;
		} else if (alias.equalsIgnoreCase(OLD_MQJMS_CONNECTION_CLASS) || alias.equalsIgnoreCase(MQJMS_CONNECTION_CLASS)) {
			mappedAlias = MQJMS_CONNECTION_CLASS_ALIAS;
		} else mappedAlias = alias;
		
		return mappedAlias;
	}
	
	/**
	 * Retrieves properties used to configure the administrative capabilities of the bridge.
	 * 
	 * @return the properties used to configure the Bridge administration handler
	 */
	public Properties getAdminProperties() { return adminProperties; }
	
	/**
	 * Retrieves the full set of connection properties used by the bridge for protocol connections.
	 * 
	 * @return a table holding the connection properties for the Bridge
	 * @throws BridgeException 
	 */
	public BridgeHashtable getProtocolHandlerPropertiesTable()
			throws BridgeException {
		// Throws 2206 before initialise has built the table and after shutdown has cleared it.
		if (protocolHandlerPropertiesTable != null) {
			return protocolHandlerPropertiesTable;
		} else {
			throw new BridgeException(2206L);
		}
	}
	
	/**
	 *  Retrieves the current list of connections for this bridge instance.
	 *  
	 * @return the set of open connection used by the bridge
	 */
	public BridgeHashtable getProtocolHandlerTable() {
		return protocolHandlerTable;
	}
	
	/**
	 * @return the dataDirectory
	 */
	public String getDataDirectory() {
		return dataDirectory;
	}
	
	/**
	 * @return the traceDirectory
	 */
	public String getTraceDirectory() {
		// If setDataDirectory has not been called, dataDirectory is null and the path starts with
		// "null".
		if (TRACE_SUBDIR != null)
			return dataDirectory + File.separator + TRACE_SUBDIR;
		else return dataDirectory;
	}
	
	/**
	 * @return the dumpDirectory
	 */
	public String getDumpDirectory() {
		// Falls back to the base directory when the dump subdirectory could not be created.
		if (DUMP_SUBDIR != null)
			return dataDirectory + File.separator + DUMP_SUBDIR;
		else 
			return dataDirectory;
	}

	/*
	 * Get logging for the Bridge.
	 * 
	 * @return process logging for the bridge
	 */
	public ComponentLog getLog() {
		if (log == null) {
		   	// Throws MissingResourceException if the message catalog is absent.
		   	ResourceBundle messageCatalog = ResourceBundle.getBundle(BRIDGE_MSG_CAT_NAME);
		   	log = new ComponentLog(messageCatalog, BRIDGE_IDENTIFIER);
		   	// The log is created once and reused until shutdown closes it.
		   	log.setFfdc(new BridgeFFDC(this));
		}
			
		return log;
	}
	
	/**
	 * Returns the <code>Properties</code> that represent the Program
	 * Mediation with the provided name.
	 * <p>
	 * @param transformationName identifies the Properties to be returned
	 * @return Properties The Properties instance that represent the Program
	 *         Mediation 
	 * @throws BridgeException 
	 */
	public Properties getMediationPropertiesByName(String transformationName) throws BridgeException {
	    // A missing name and a name with no properties both end in 2400.
	    Properties result = (Properties)getMediationPropertiesTable().get(transformationName);
	    
	    if (result == null)
	    	throw new BridgeException(2400L, new Object[] { transformationName });
	    
	    return result;
	}
				

	public BridgeHashtable getMediationPropertiesTable() throws BridgeException {
		if (mediationPropertiesTable != null) {
			return mediationPropertiesTable;
		} else {
			throw new BridgeException(2206L);
		}
	}
	/**
	 * Retrieves the name of this bridge instance.
	 * 
	 * @return name of the bridge instance
	 */
	public String getName() { return name; }
	
	/*
	 * Construct an index into a properties list keyed by the provided name variable. 
	 */
	private BridgeHashtable getPropertiesTable(Properties bridgeProperties, String propertyPrefix, String propertyKey)
		throws BridgeException {
		
		// Extract all the properties associated with this propertyPrefix and return the list
		// arranged as a list of individual property groups keyed by the name variable if provided.
		ArrayList returnList = BridgeProperties.getPropertiesList(bridgeProperties, propertyPrefix, propertyKey);
		BridgeHashtable returnTable = new BridgeHashtable();
		
		// Now convert this list into a hashtable keyed by each properties name variable (if provided)
		for (int propertyIndex = 0; propertyIndex < returnList.size(); propertyIndex++) {
			Properties currentProp = (Properties)returnList.get(propertyIndex);
			String curPropsId = currentProp.getProperty(propertyKey);
				// Each properties group is indexed by its propertyKey value.
				returnTable.put(curPropsId,currentProp);
		}	
		
		return returnTable;
	}
	
	public ArrayList getRoutePropertiesList() throws BridgeException {
		if (routePropertiesList!= null) {
			return routePropertiesList;
		} else {
			throw new BridgeException(2206L);
		}
	}
	
	public ArrayList getRouteTable() throws BridgeException {
		if (routeTable!= null) {
			return routeTable;
		} else {
			throw new BridgeException(2206L);
		}
	}
	
	/*
	 * Return an instance of the required protocol handler.
	 */
	private ProtocolHandler getProtocolHandlerByName(String routeName, String protocolHandlerName, boolean source)
		throws BridgeException {
		
//		 Do we have a factory table already?
		if (getProtocolHandlerTable() != null 
				&& getProtocolHandlerPropertiesTable() != null) {
			// Ok, do we have a protocol handler instance already?
			
			String clientID = routeName + "_" + protocolHandlerName;
			
			
			ProtocolHandler protocolHandler = (ProtocolHandler)getProtocolHandlerTable().get(clientID);
			if (protocolHandler == null) {
				// get a fresh instance of this protocol handler and initialise it
				Properties connectionProperties = (Properties)getProtocolHandlerPropertiesTable().get(protocolHandlerName);
				// If we got this far without a null pointer then fill in the properties
				if (connectionProperties != null) {
					protocolHandler = createProtocolHandler(connectionProperties, source);
					// Add the name of the protocol handler to the properties for tracking etc
					connectionProperties.put("connectionID", clientID);
					if (dataDirectory != null) connectionProperties.put(DATA_DIR_KEY, dataDirectory);
					connectionProperties.put("route.name",routeName);
					// The handler is initialised before it is cached, so if initialise throws,
					// nothing is stored and the next lookup builds a fresh handler.
					protocolHandler.initialise(connectionProperties);
					protocolHandlerTable.add(clientID, protocolHandler);
				} else {
					throw new BridgeException(2208L, new Object[] { protocolHandlerName });
				}
			}
			
			return protocolHandler;
		} else {
			throw new BridgeException(2207L);
		}
	}
	
	public ProtocolHandler getSourceProtocolHandler(String routeName, String protocolHandler)
			throws BridgeException {
		return getProtocolHandlerByName(routeName, protocolHandler, true);
	}
	
	public ProtocolHandler getTargetProtocolHandler(String routeName, String protocolHandler)
	throws BridgeException {
		return getProtocolHandlerByName(routeName, protocolHandler, false);
	}


	
	/** 
	 * Initialise the Bridge and everything within it as appropriate.
	 * 
	 * @param bridgeProperties Properties tat configure this instance of the bridge.
	 */
	public void initialise(Properties bridgeProperties) throws BridgeException {
		getTrace().traceNoArgs((byte) 1, this, (short)605);
		// Sanity checking
		if (bridgeProperties == null) { throw new BridgeException(2209L); }
		
		// Register any transformations and protocol handlers
		registerProtocolHandlerFactories();
		registerTransformationFactories();
		
		// create our factory listener
		factoryListener = new ProtocolHandlerFactoryListener();
		
		getLog().info(2000L);
		
		// create the routing table
		routeTable = new ArrayList();
		// and create the protocolHandler table - these are the ones in active use keyed by route and protocolHandler name!
		protocolHandlerTable = new BridgeHashtable();
		
		// Get properties for all translations
		mediationPropertiesTable = getPropertiesTable(bridgeProperties,"transformation", "name");
		
		// Now get all properties for individual connections and index the table
		BridgeHashtable tempProtocolHandlerPropertiesTable = getPropertiesTable(bridgeProperties, "connection", "name");
				
		// Map the connection class names in the props to their aliases
		Enumeration elements = tempProtocolHandlerPropertiesTable.elements();
		Enumeration keys = tempProtocolHandlerPropertiesTable.keys();
		protocolHandlerPropertiesTable = new BridgeHashtable();
		while(keys.hasMoreElements()) {		
			String keyname = (String)keys.nextElement();
			Properties connProperties = (Properties)elements.nextElement();
			String alias = connProperties.getProperty("class");
			// Every connection must declare a class; the insert names the missing key and the
			// connection.
			if (alias == null) {
				throw new BridgeException(2091L, new Object[] { "class", keyname });
			}
			String classname = mapConnectionAlias(alias);		
			// The stored class is the short alias, which createProtocolHandler later prefixes with
			// the role. For example, "com.ibm.micro.bridge.connection.mqtt.MQTTConnection" becomes
			// "MQTT", and a source lookup then asks the registry for "source.MQTT".
			connProperties.put("class",classname);
			protocolHandlerPropertiesTable.add(keyname,connProperties);
		}
		
		// And don't keep a reference to the original properties table
		tempProtocolHandlerPropertiesTable = null;
		// Get the properties defining all the bridge routes
		routePropertiesList = BridgeProperties.getPropertiesList(bridgeProperties, "route","name");
				
		// For each element in this list we basically want to construct an instance of a route
		for (int i = 0; i < routePropertiesList.size(); i++) {
			Properties routeProperties = (Properties)routePropertiesList.get(i);
			String routeName = routeProperties.getProperty("name");
			getBridge().getLog().info(2006L, new Object[] {routeName});
			
			String sourceConnectionKey = BridgeProperties.getProperty(routeName, routeProperties, "source.connection");
			
			String targetConnectionKey = BridgeProperties.getProperty(routeName, routeProperties, "target.connection");
			
			// Now check we have connections for these route endpoints and fail if not
			Properties sourceConnProperties = (Properties)protocolHandlerPropertiesTable.get(sourceConnectionKey);
			Properties targetConnProperties = (Properties)protocolHandlerPropertiesTable.get(targetConnectionKey);
			// Both endpoints must name a defined connection. The first bad route aborts
			// initialise, leaving earlier routes in routeTable.
			if (sourceConnProperties== null) {
				throw new BridgeException(2017L, new Object[] {routeName, sourceConnectionKey});
			}
			
			if (targetConnProperties== null) {
				throw new BridgeException(2017L, new Object[] {routeName, targetConnectionKey});
			}
			
			Route route = new Route(routeProperties, i);
			
			routeTable.add(route);
		}			
		// Admin setup runs after the connection table is built, because it looks the admin
		// connection up there. Its failures are logged, not thrown, so initialise still completes.
		startAdmin(bridgeProperties);
		
		// Warn if no routes defined.
		if (routeTable.isEmpty()) { getLog().warning(2008L); }
		
	}
	
	private void registerProtocolHandlerFactories() {
		getTrace().traceNoArgs((byte) 1,this,(short)630);

		ProtocolHandlerFactory sourcePHFactory = new MQTTSourceProtocolHandlerFactory();
		ProtocolHandlerFactory targetPHFactory = new MQTTTargetProtocolHandlerFactory();
		ProtocolHandlerFactory factories[] = {sourcePHFactory, targetPHFactory};
			
		ProtocolHandlerRegistry phReg = ProtocolHandlerRegistry.getInstance();

		for(int i=0; i<factories.length; i++) {
			try {
				phReg.registerProtocolHandlerFactory(factories[i]);
				// Once we have the factory add it to a list so we can unregister later.
				protocolHandlerFactories.add(factories[i]);
				
			} catch(RegistryException e) {
				getLog().warning(2301L, new Object[] {factories[i], e.getMessage() });
			}
		}
	}
	/*
	 * Register the default transformations which can be used by the Routes of the Bridge.
	 * Any failure to register a Transformation is logged.
	 */
	private void registerTransformationFactories() {
		getTrace().traceNoArgs((byte) 1,this,(short)631);
		TransformationFactory prefixFactory = new AddPrefixToResourceNameFactory();
		TransformationFactory suffixFactory = new AddSuffixToResourceNameFactory();
		TransformationFactory setResouceNameFactory = new SetResourceNameFactory();
		TransformationFactory setResourceNameFromSourceFactory = new SetResourceNameFromSourceFactory();
		TransformationFactory factories[] = {prefixFactory, suffixFactory, setResouceNameFactory, setResourceNameFromSourceFactory};
		TransformationRegistry transReg = TransformationRegistry.getInstance();

		for(int i=0; i<factories.length; i++) {
			try {
				transReg.registerTransformationFactory(factories[i]);
				// Once we have the factory add it to a list so we can unregister later.
				transformationFactories.add(factories[i]);
				
			} catch(RegistryException e) {
				// Same handling as protocol handler factories: the failure is logged and the
				// factory is kept out of the unregister list.
				getLog().warning(2301L, new Object[] {factories[i], e.getMessage() });
			}
		}
	}
	
	
	/**
	 * Set the base data directory for this instance of the bridge.
	 * 
	 * @param aDirName Directory under which the bridge will write trace information etc. Cannot be null.
	 */
	public void setDataDirectory(String aDirName) {
		getTrace().traceOneArg((byte) 1, this, (short)620, aDirName); 
		dataDirectory = aDirName;

		// Ensure sub-directories exist
		String traceDir = dataDirectory + File.separator + TRACE_SUBDIR;
	    File tDir = new File(traceDir); 
	    if ( !tDir.exists() ) {
	    	if (!tDir.mkdirs()) {
	    		// A failed mkdirs clears the subdirectory name, so getTraceDirectory falls back to
	    		// the base data directory. The field is static, so this affects the whole JVM.
	    		TRACE_SUBDIR = null;
	    	}
	    }
	    
	    String dumpDir = dataDirectory + File.separator + DUMP_SUBDIR;
	    File dDir = new File(dumpDir); 
	    if ( !dDir.exists() ) {
	    	if (!dDir.mkdirs()) {
	    		DUMP_SUBDIR = null;
	    	}
	    }
	}
	
	/**
	 * @param aName the name to set
	 */
	public void setName(String aName) { 
		getTrace().traceOneArg((byte) 1, this, (short)621, aName);
		name = aName; 
	}
	
	/**
	 * Routes are shut down first, then registry state is released and the tables are cleared.
	 * Clearing the instance makes the next getBridge() build a new Bridge. The log is closed last
	 * so every earlier step can still log. Route shutdown errors are logged and the rest of the
	 * shutdown still runs.
	 */
	public void shutdown() {
		try {
			// if we've got any remaining routes then shut them all down
			if (routeTable != null) {
				Iterator routeKeys = getRouteTable().listIterator();
				while (routeKeys.hasNext()) {
					Route route = (Route)routeKeys.next();
					route.shutdown();
				}
			}
		} catch (BridgeException e) {
			getLog().error(2090L, null, e.getCause());
			// ignore any exceptions on shutdown - we want to keep on action
		}
		// Listener removal walks the factories the registry currently lists, so it runs before
		// this bridge's own factories are unregistered.
		unregisterProtocolHandlerFactoriesListener();
		unregisterProtocolHandlerFactories();
		unregisterTransformationFactories();
		routeTable = null;
		mediationPropertiesTable = null;
		protocolHandlerPropertiesTable = null;
		routePropertiesList = null;
		instance = null;
		stopAdmin();
	    
		if (log != null) log.close();
	}
	
	/**
	 * Start the Bridge and therefore all the routes within it. 
	 * 
	 * @throws BridgeException 
	 */
	public void start() throws BridgeException {
		// Every route is initialised before any is started, so an initialise failure throws before
		// any route has begun running.
		Iterator routeKeys = getRouteTable().listIterator();
		while (routeKeys.hasNext()) {
			Route route = (Route)routeKeys.next();
			getTrace().traceOneArg((byte) 1, this, (short) 602, route.getName());
			route.initialise();
		}
		
		// Now go though the routes and start all of them
		routeKeys = getRouteTable().listIterator();
		while (routeKeys.hasNext()) {
			Route route = (Route)routeKeys.next();
			getTrace().traceOneArg((byte) 1, this, (short) 603, route.getName());
			getLog().info(2004L, new Object[] { route.getName()});
			route.start();
		}	
		getLog().info(2001L);
	}
	
	/*
	 * Start a listener on the admin topic for management commands.
	 */
	private void startAdmin(Properties bridgeProperties) {
		try {
			String adminProperty = ADMIN_CONNECTION;
			String adminConnectionName = BridgeProperties.getProperty(bridgeProperties, adminProperty, null);
			
			getTrace().traceOneArg((byte) 1, this, (short) 606, adminConnectionName);
			if (adminConnectionName != null) {
				getLog().info(2060L, new Object[] { adminConnectionName });	
				Properties connectionProperties = (Properties)protocolHandlerPropertiesTable.get(adminConnectionName);
				if (connectionProperties == null) throw new BridgeException(2217L, new Object[] { adminConnectionName });
				// The clone lets the admin settings be read without touching the shared connection
				// entry.
				Properties adminConnectionProperties = (Properties)connectionProperties.clone();
				
				boolean useLocal = Boolean.valueOf(BridgeProperties.getProperty(adminConnectionProperties, "local", "false")).booleanValue();
				String brokerAddress;
				if (useLocal) {
					brokerAddress = "local://" + BridgeProperties.getProperty(adminConnectionName, adminConnectionProperties, "broker");
				} else {
					brokerAddress = "tcp://" + BridgeProperties.getProperty(adminConnectionName, adminConnectionProperties, "broker") + ":" +
					BridgeProperties.getProperty(adminConnectionName, adminConnectionProperties, "port");
				}	
	        	        
				String adminTopic = BridgeProperties.getProperty(bridgeProperties, ADMIN_TOPIC, "$SYS/bridge");
				
				// Username and password come from the bridge properties under admin.*, not from
				// the admin connection's own properties.
				String adminUsername = 
					BridgeProperties.getProperty(adminConnectionName, bridgeProperties, ADMIN_USERNAME);
				
				String adminPassword =
					BridgeProperties.getProperty(adminConnectionName, bridgeProperties, ADMIN_PASSWORD);
				       
				adminProperties.put(ADMIN_CONNECTION, adminConnectionName);
				adminProperties.put(ADMIN_TOPIC, adminTopic);
				adminProperties.put(ADMIN_USERNAME, adminUsername);
				adminProperties.put(ADMIN_PASSWORD, adminPassword);
				
				adminProcessor = new AdminProcessor(this, brokerAddress, adminTopic, adminUsername, adminPassword);
				
			} else {	
				getBridge().getLog().warning(2061L);
			}
	
		} catch (BridgeException be) {
			getLog().error(2062L, new Object[] { "" });
			// Message 2600 is logged with its inserts only; every other code is logged with the
			// exception attached.
			if (be.getMsgId() == 2600L)getLog().error(be.getMsgId(),be.getInserts()); 
				else getLog().error(be.getMsgId(),be.getInserts(),be);		
		} catch (MqttException mqtte) {
			getLog().error(2062L, new Object[] { mqtte.toString() }, mqtte.getCause());
		}
	}
	
	/*
	 * Stop the Bridge and therefore all the routes within it. 
	 */
	public void stop() throws BridgeException{	
			Iterator routeKeys = getRouteTable().listIterator();
			// Stop the Routes.
			while (routeKeys.hasNext()){
				Route route = (Route) routeKeys.next();
				// This call is used only to detect a route whose source handler cannot be
				// obtained. That case is logged as 2003, and the route is still stopped.
				try {
					route.getSourceProtocolHandler();
				} catch (BridgeException e){
					getLog().info(2003L, new Object[] { route.getName()});
				}
				getLog().info(2005L, new Object[] { route.getName()});	
				route.stop();
			}	
	}
	
	private void stopAdmin() {
		getTrace().traceNoArgs((byte) 1, this, (short) 607);
		
		if (adminProcessor!=null) {	
			adminProcessor.stop();
			adminProcessor = null;
		}
	}    
	
	private void unregisterProtocolHandlerFactories() {
		getTrace().traceNoArgs((byte) 1, this, (short) 632);

		ProtocolHandlerFactory factory = null;
		if (protocolHandlerFactories != null) {
			for( int i=0; i < protocolHandlerFactories.size(); ++i) {
				try {
					factory = (ProtocolHandlerFactory)protocolHandlerFactories.elementAt(i);
					ProtocolHandlerRegistry.getInstance().unregisterProtocolHandlerFactory(factory);
					factory = null;
				} catch (RegistryException e) {
					getLog().error(2302L, new Object[] {factory, e.getMessage() });
					
				}
			}
			// Clearing the list makes a second shutdown skip this step. Factories that failed to
			// unregister are not retried.
			protocolHandlerFactories = null;
		}
	}
	
	
	private void unregisterProtocolHandlerFactoriesListener() {
		getTrace().traceNoArgs((byte) 1, this, (short) 634);
		ProtocolHandlerRegistry connectionRegistry = ProtocolHandlerRegistry.getInstance();
		ProtocolHandlerFactory connectionFactories[] = connectionRegistry.listAvailableFactories();
		for(int i=0; i<connectionFactories.length; i++) {
			connectionRegistry.removeProtocolHandlerFactoryListener(connectionFactories[i].getName(), factoryListener);
		}
	}
	
	private void unregisterTransformationFactories() {
		getTrace().traceNoArgs((byte) 1, this, (short) 633);
		TransformationFactory factory = null;
		if (transformationFactories != null) {
			for(int i=0; i < transformationFactories.size(); ++i) {
				try {
					factory = (TransformationFactory)transformationFactories.elementAt(i);
					TransformationRegistry.getInstance().unregisterTransformationFactory(factory);
					factory = null;
				} catch (RegistryException e) {
					getLog().error(2303L, new Object[] {factory, e.getMessage() });	
				}
			}
			// Clearing the list makes a second shutdown skip this step.
			transformationFactories = null;
		}
	}
	
	/**
	 * The group name is taken from name on the first call only, so a later setName does not rename
	 * it.
	 */
	private BridgeThreadGroup getBridgeThreadGroup() {
		if (bridgeThreadGroup == null) {
			synchronized (this) {
				if (bridgeThreadGroup == null) {
					bridgeThreadGroup = new BridgeThreadGroup(name);
				}
			}
		}
		
		return bridgeThreadGroup;
	}
	
	public ThreadGroup getCoreThreadGroup() {
		return getBridgeThreadGroup().getCoreThreadGroup();
	}
	
	public ThreadGroup getPeripheralThreadGroup() {
		return getBridgeThreadGroup().getPeripheralThreadGroup();
	}
	
	/**
	 * Both callbacks do nothing. The listener is only registered with the registry on lookup and
	 * removed at shutdown.
	 */
	class ProtocolHandlerFactoryListener implements ProviderListener {

		public void serviceRegistered(Provider service) {
		}

		public void serviceUnregistered(Provider service) {
		}

	}
	
}
