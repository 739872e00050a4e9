/*
 * Command-line entry point. main collects an operation switch and the -name=, -datadir= and
 * -autostart= values, builds a Manager, and checks that a name and an operation were given. When
 * they were, it registers the factory classes listed in two properties files under
 * bridge_settings. It then dispatches to create, start or delete on the shared
 * BridgeManagerProvider. Failures are written to a ComponentLog built from the manager message
 * catalogue instead of being thrown to the caller.
 */
package com.ibm.micro.bridge.management;

import com.ibm.micro.bridge.handler.ProtocolHandlerFactory;
import com.ibm.micro.bridge.registry.ProtocolHandlerRegistry;
import com.ibm.micro.bridge.registry.TransformationRegistry;
import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.registry.RegistryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/*
 *<description> Command line launcher for the Message Bridge.
 * It takes the command line arguments, validates them and passes
 * them on to BridgeManagerProvider.
 *
 *</description>
 */
public class Manager 
{
 
  public static final String copyright =
    "Licensed Materials - Property of Example Corp. "+
    "(C) Copyright Example Corp. 2004, 2005. All Rights Reserved. " +
    "Example Corp is a registered trademark of Example Corp.";
    
  // private variables
  private String operation                    = null;
  private String bridgeName           = null;
  private String dataDir                      = null;
  /**
   * A Boolean, so that null can mean the switch was absent or invalid. createBridge then
   * substitutes true.
   */
  private Boolean autostart                      = null;
  private BridgeManager bridgeManager = null;
  private ComponentLog log                    = null;

  /**
   * Both plugin lists use relative paths, so they are read relative to the process working
   * directory.
   */
  String connectionPluginFileName="bridge_settings/connection-plugins.properties";
  String transformationPluginFileName="bridge_settings/transformation-plugins.properties";
  // constructor
  public Manager(String operation, String bridgeName, String dataDir, Boolean autostart)
  {
    this.operation     = operation;
    this.bridgeName    = bridgeName;
    this.dataDir       = dataDir;
    this.autostart     = autostart;

    // The log must exist before it is handed to the provider, because the provider's failure paths
    // write to it.
    initLog();
    BridgeManagerProvider.getInstance().setLog(log);
    bridgeManager = BridgeManagerProvider.getInstance();
  }

/**
 * The main
 *
 * @param args Arguments from the command line
 *
 */
public static void main(String[] args)
  {
    Manager    launcher       = null;
    int        argsCount      = 0;
    int        index          = 0;
    Boolean autostart = null;
    String     bridgeName = null;
    String     argument       = null;
    String     operation      = null;
    String     dataDir        = null;
    boolean paramsAreValid = true;

    argsCount = args.length;

    // A later argument overwrites an earlier one of the same kind, and unrecognised arguments are
    // ignored.
    for (index = 0; index < argsCount; index++)
      {
        argument = args[index];

        // Switches match regardless of case, so -CREATE is accepted. The stored operation keeps
        // its original case, and the dispatch below also compares ignoring case.
        if(argument.toLowerCase().equalsIgnoreCase("-create") ||
           argument.equalsIgnoreCase("-delete")                        ||
           argument.equalsIgnoreCase("-start"))
          {
            operation = argument;
          }

        else if(argument.toLowerCase().startsWith("-name="))
          {
            // The prefix is matched on a lower-cased copy, but the value is cut from the original.
            // So -NAME=Mb1 yields Mb1, and 6 is the length of -name=.
            bridgeName = argument.substring(6);
						
          }

        else if(argument.toLowerCase().startsWith("-datadir="))
          {
            // 9 is the length of -datadir=.
            dataDir = argument.substring(9);
          }
        else if(argument.toLowerCase().startsWith("-autostart="))
          {
            // 11 is the length of -autostart=.
            String autostartString = argument.substring(11);
			// Any value other than true or false, in any case, leaves autostart null, as if the
			// switch were absent.
			if(autostartString.equalsIgnoreCase("true") ||
					autostartString.equalsIgnoreCase("false"))
						autostart = Boolean.valueOf(autostartString);
          }		  
      }

    launcher = new Manager(operation, bridgeName, dataDir, autostart);
    paramsAreValid = launcher.validateParameters();

    if(!paramsAreValid)
      {
        // Exits with status 0 even though the parameters were invalid.
        System.exit(0);
      }
    else
      {  
			// Both registries are filled before the chosen operation runs.
			launcher.registerPluggableBridgeProtocolHandlerFactories();
			launcher.registerPluggableTransformationFactories();
			
        // operation is non-null here because validateParameters returned true.
        if(operation.equalsIgnoreCase("-create"))
          {
            launcher.createBridge();
          }

        else if(operation.equalsIgnoreCase("-start"))
          {
            launcher.startBridge();
          }

        else if(operation.equalsIgnoreCase("-delete"))
          {
            launcher.deleteBridge();
          }
		  
      }
  }
  // Method for "registering" pluggable transformation factories for the Message Bridge
  // The pluggable factories are listed in bridge_settings/transformation-plugins.properties.
  private void registerPluggableTransformationFactories()
  {
	  // Each property value is a factory class name, which is loaded, instantiated through its
	  // no-argument constructor and registered. The keys only drive the enumeration. A failing
	  // class is logged with its name (300 not found, 301 not instantiable, 302 not accessible,
	  // 304 refused by the registry) and the loop goes on. An unreadable file logs 303 and nothing
	  // is registered.
	  TransformationRegistry registry = TransformationRegistry.getInstance();
		FileInputStream tempStream;
  	
		Properties pluginProps = new Properties();
  	try 
  	{
  		tempStream = new FileInputStream(transformationPluginFileName);
		  pluginProps.load(tempStream);
			tempStream.close();
			
			String pluginClassString = null, pluginFactoryClassName = null;
			TransformationFactory transformationFactory = null;
			
			Enumeration keys = pluginProps.keys();
			while(keys.hasMoreElements())
			{
				pluginClassString = (String)keys.nextElement();
				pluginFactoryClassName = pluginProps.getProperty(pluginClassString);
				try 
				{
					transformationFactory = (TransformationFactory) Class.forName(pluginFactoryClassName).newInstance();
					try 
					{
						registry.registerTransformationFactory(transformationFactory);
					} 
					catch (RegistryException re) 
					{
						log.error(304, new String[]{pluginFactoryClassName});
					}
				} 
				catch (IllegalAccessException e) 
				{
					log.error(302, new String[]{pluginFactoryClassName});
				} 
				catch (InstantiationException e) 
				{
					log.error(301, new String[]{pluginFactoryClassName});
				} 
				catch (ClassNotFoundException e) 
				{
					log.error(300, new String[]{pluginFactoryClassName});
				}
			}
  	}
  	catch(IOException ioe)
  	{
  		log.error(303, new String[]{transformationPluginFileName});
  	}
  	
  }
  
  // method to register the protocol handler factories listed in
  // bridge_settings/connection-plugins.properties.
	private void registerPluggableBridgeProtocolHandlerFactories()
	{
	  // Uses the same scheme and message ids as the transformation registration, but reads
	  // connection-plugins.properties and fills the protocol handler registry.
	  ProtocolHandlerRegistry registry = ProtocolHandlerRegistry.getInstance();
		FileInputStream tempStream;

		Properties pluginProps = new Properties();
	 	try 
	 	{
	 		tempStream = new FileInputStream(connectionPluginFileName);
			  pluginProps.load(tempStream);
				tempStream.close();
				
				String pluginClassString = null, pluginFactoryClassName = null;
				ProtocolHandlerFactory connectionFactory = null;
				
				Enumeration keys = pluginProps.keys();
				while(keys.hasMoreElements())
				{
					pluginClassString = (String)keys.nextElement();
					pluginFactoryClassName = pluginProps.getProperty(pluginClassString);
					try 
					{
						connectionFactory = (ProtocolHandlerFactory) Class.forName(pluginFactoryClassName).newInstance();
						try 
						{
							registry.registerProtocolHandlerFactory(connectionFactory);
						} 
						catch (RegistryException re) 
						{
							log.error(304, new String[]{pluginFactoryClassName});
						}
					} 
					catch (IllegalAccessException e) 
					{
						log.error(302, new String[]{pluginFactoryClassName});
					} 
					catch (InstantiationException e) 
					{
						log.error(301, new String[]{pluginFactoryClassName});
					} 
					catch (ClassNotFoundException e) 
					{
						log.error(300, new String[]{pluginFactoryClassName});
					}
				}		  		  		  
	 	}
	 	catch(IOException ioe)
	 	{
	 		log.error(303, new String[]{connectionPluginFileName});
	 	}
	  	
	  }
  
  /**
     * Validate the parameters entered.
     * Basic bridge name and operation checking takes place here
     * In the main() a crude assumption is made that the string passed with -datadir 
     * uniquely represents a directory on the file system.
     * @return true if parameters are valid false if not 
  */
  private boolean validateParameters()
  {
    // validate name.
    if(this.bridgeName == null)
      {
        // The name is checked first, so when both values are missing only the missing-name message
        // is logged, followed by the usage text. dataDir and autostart are optional.
        logNoBridgeNameMsg();
        LogUsageMsg();
        return false;
      }
    // validate operation.
    if(this.operation == null)
    {
        logNoOperationMsg();
        LogUsageMsg();
        return false;
    }

    return true;
  }
  
  private void logNoBridgeNameMsg()
  {
    log.error(10);
  }

  private void logNoOperationMsg()
  {
    log.error(11);
  }


  /**
   * Autostart defaults to true when not given. On success, message 100 is logged and, if autostart
   * is true, the bridge is started at once. The catch here only sees creation failures, since
   * startBridge handles its own.
   */
  private void createBridge()
  {
  	// autostart The default value is true
  	if (autostart == null) autostart = Boolean.valueOf(BridgeManager.ENABLE_AUTOSTART);
  	
    // call interface method and start the bridge.
    try
		{
			// Passing dataDir lets the provider set and, if needed, create the base directory
			// before it builds the bridge's path.
			bridgeManager.createBridge(bridgeName, dataDir, autostart.booleanValue());
			log.info(100,new Object[]{bridgeName});
			// start the bridge after creating it if autostart is set.
		    if (autostart.booleanValue()==true)
			{
				startBridge();
			}
		}
		catch(BridgeManagementException me)
		{
			log.error(13,new Object[]{bridgeName});
		}
  }

  private void startBridge()
  {
		// Uses this class's own path rule, which mirrors the provider's. When the properties file
		// is missing, message 18 is logged at info level and the provider is never called.
		File brokerConfigFile = new File(getBridgeNameDirPath(bridgeName), "bridge.properties");
		// bridge does not exist
		
    if(!brokerConfigFile.exists())
      {
        log.info(18,new Object[]{bridgeName});
      }
    else
      {
      	try
				{
			        // The provider resolves paths against its own base, so that base must be set
			        // from dataDir first. When dataDir is null, the provider keeps whatever base
			        // it already holds, such as one set by a preceding create in this run.
			        if (this.dataDir !=null)
                    ((BridgeManagerProvider) bridgeManager).setDataDirectory(dataDir);
					bridgeManager.startBridge(bridgeName);
				}

      	catch(BridgeManagementException me)
				{
				}
      	
      }
  }

  private void deleteBridge()
  {
    // declare and intialise the inserts for this message
		Object[] inserts = {bridgeName};
    // call interface method and delete the bridge.
    try
      {
         // As in startBridge, the provider's base must match dataDir before it resolves the bridge
         // directory to rename.
         if(this.dataDir !=null)
                ((BridgeManagerProvider) bridgeManager).setDataDirectory(this.dataDir);
        bridgeManager.deleteBridge(bridgeName);
        log.info(101,inserts);
      }

    catch(BridgeManagementException me)
      {
        // Message 16 covers every delete failure, including a missing directory, a live bridge or
        // a failed rename.
        log.error(16,inserts);
      }
  }
  private void LogUsageMsg()
  {
    log.info(1000);
  }
  private void initLog()
  {
		// ResourceBundle.getBundle throws MissingResourceException if the catalogue cannot be
		// found, which aborts construction of the Manager.
		ResourceBundle messageCatalog = ResourceBundle.getBundle(BridgeManager.MGR_MSG_CAT_NAME);
		log = new ComponentLog(messageCatalog, "BridgeMgr");
  }
  /**
   * Same rule as the provider's path builder, applied to the raw dataDir string. A root / or \
   * gives the separator followed by the name, another value gives dataDir + separator + name, and
   * no dataDir gives the bare name.
   */
  private String getBridgeNameDirPath(String name)
  {
  		String bridgePath = null;
  			
  		if(this.dataDir != null)
			{
				if (!this.dataDir.equals("\\") && !this.dataDir.equals("/"))
					bridgePath = new StringBuffer().append(dataDir).append(File.separator).append(name).toString();
				else
					bridgePath = new StringBuffer().append(File.separator).append(name).toString();
			}
			else
				bridgePath = name;

     return bridgePath;
  }
}
