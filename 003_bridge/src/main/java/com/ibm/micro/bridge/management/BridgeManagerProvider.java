/*
 * Manages one bridge at a time, both on disk and in memory. createBridge copies the
 * bridge.properties resource bundled with the Bridge class into a directory named after the bridge
 * under the base data directory. startBridge loads that file to initialise and start a Bridge
 * object, stopBridge shuts the object down, and deleteBridge renames the directory aside.
 * getInstance hands out one shared instance, and setLog must be called before the operations that
 * can fail, because each of their failure paths logs before throwing. baseDataDir, bridgeInstance
 * and runningBridges hold the state that the operations check against each other.
 */
package com.ibm.micro.bridge.management;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.eventlog.ComponentLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.Vector;

// This is a singleton class..
public class BridgeManagerProvider implements BridgeManager
{
   /**
    * Created on the first getInstance call and returned by every later call.
    */
   private static BridgeManagerProvider singleton = null;
   private ComponentLog log = null;
   /**
    * Non-null only while a started bridge is live. createBridge, deleteBridge and startBridge all
    * refuse to proceed while it is set, so only one bridge runs at a time.
    */
   private Bridge bridgeInstance = null;
   /**
    * Root under which each bridge gets a subdirectory named after it. When it is null, the bare
    * bridge name is used as a path relative to the working directory.
    */
   private File baseDataDir;
   /**
    * This is the name from the last call to any operation.
    */
   private String name = null;
   /**
    * Names of bridges whose start succeeded. A name is added only after start() returns and is
    * removed in stopBridge.
    */
   private Vector<String> runningBridges = null;
   
   private BridgeManagerProvider()
   {
   	runningBridges = new Vector<String>();
   }

   public void createBridge(String name,String dataDirectory,boolean autostart) throws BridgeManagementException
   {
     // set this bridge name as Global bridge name.
     this.name = name;
	  // Runs before the checks so that the path below resolves against the new base. It may create
	  // the base directory even when a later check then throws.
	  setDataDirectory(dataDirectory);
	  // For example, with base /data and name mb1 this is /data/mb1/bridge.properties.
	  File bridgeConfigFile = new File(getbridgeNameDirPath(name), "bridge.properties");
     // if name is in runningbridges vector , it means its already running.
   	if(runningBridges.contains(name))
   	{
   		log.error(17,new Object[]{name});
   		throw new BridgeManagementException(BridgeManagementException.BRIDGE_ALREADY_EXISTS);
   	}
   	// if configuration file exists , then this bridge config folder already exists.
        else if (bridgeConfigFile.exists())
        {
            log.error(26,new Object[]{name});
            throw new BridgeManagementException(BridgeManagementException.CONFIG_DIR_ALREADY_EXISTS);
        }
        else if(bridgeInstance != null)
        {
            log.error(19,new Object[]{name});
		 	throw new BridgeManagementException(BridgeManagementException.BRIDGE_INSTANCE_ALREADY_EXISTS);	            
        }
      // Reached only when no check threw. It creates both the directory and the file, so a second
      // createBridge with the same name fails the exists check above.
      createDefaultPropsFileForbridge(name);
   }
   public void deleteBridge(String name) throws BridgeManagementException
   {
      // set this bridge name as Global bridge name.
      this.name = name;
      String bridgeNameDirPath = getbridgeNameDirPath(name);
      File bridgeDataDir = new File(bridgeNameDirPath);

      //If directory doesnt exists throw the exception here.
      if (bridgeDataDir.exists())
      {
      	// if trying to delete bridge is running
      	if (bridgeInstance != null)
      	{
            log.error(20,new Object[]{name});
            throw new BridgeManagementException(BridgeManagementException.BRIDGE_INSTANCE_IS_RUNNING);
      	}
			// Appending the current time in milliseconds gives a distinct name, such as
			// /data/mb1-<millis>. The bridge's files are therefore kept, and the original name
			// becomes free for a new createBridge.
			String backupDirName =  bridgeNameDirPath + "-" + System.currentTimeMillis();
			// reset the data directory
			setDataDirectory(null);
			File backupDirectory = new File(backupDirName);
	      // renameTo reports failure by returning false instead of throwing, so the flag has to be
	      // checked.
	      boolean renamed = bridgeDataDir.renameTo(backupDirectory);
	      if (! renamed)
	      {
            log.error(21,new Object[]{name});
			throw new BridgeManagementException(BridgeManagementException.CONFIG_DIR_RENAMING_ERR);
	      }
	      else
	      {
	      	log.info(101,new Object[]{name});
	      }
      }
      else
      {
         log.error(18,new Object[]{name});
	 	throw new BridgeManagementException(BridgeManagementException.BRIDGE_DOES_NOT_EXISTS);
      }
   }
   public void startBridge(String name) throws BridgeManagementException
   {
      this.name = name;
      File bridgeConfigFile = new File(getbridgeNameDirPath(name), "bridge.properties");
      // Refuses when the name is already running, the properties file is missing, or another
      // bridge is live. The error code chosen depends only on bridgeInstance: with no live bridge
      // the failure is reported as BRIDGE_DOES_NOT_EXISTS, otherwise as
      // BRIDGE_INSTANCE_IS_RUNNING.
      if (runningBridges.contains(name) || !bridgeConfigFile.exists() || bridgeInstance != null)
		{
			if (bridgeInstance==null)
			{
				log.error(18,new Object[]{name});
				throw new BridgeManagementException(BridgeManagementException.BRIDGE_DOES_NOT_EXISTS);
			}
			else
			{
				log.error(20,new Object[]{name});
				throw new BridgeManagementException(BridgeManagementException.BRIDGE_INSTANCE_IS_RUNNING);
			}
		}
      else
      {
	       // The Bridge is given its name and bridge directory before initialise receives the
	       // properties loaded from that directory's file.
	       bridgeInstance = Bridge.getBridge();
	       bridgeInstance.setName(name);
	       bridgeInstance.setDataDirectory(getbridgeNameDirPath(name));
	
	       try
	       {
		      Properties props = new Properties();
				FileInputStream fis = new FileInputStream(bridgeConfigFile);
				// The finally block closes the stream even when load throws.
				try {
					props.load(fis);
				} finally {
			      fis.close();
				}
		      bridgeInstance.initialise(props);
		      bridgeInstance.start();
		      // Recorded only after start returns, so a failed start leaves runningBridges
		      // unchanged.
		      runningBridges.addElement(name);
		      log.info(102,new Object[]{name});
	       }
	       catch(BridgeException be)
	       {
		 	    // A nonzero message id means the exception carries its own catalogued message,
		 	    // which is logged through the bridge's log with its inserts and any cause. Id 0
		 	    // falls back to the manager's generic message 15 with the exception as an insert.
		 	    if (be.getMsgId() != 0)
		 	    {
		 	        log.error(27,new Object[]{name});
                    if (be.getCause() != null)
                        bridgeInstance.getLog().error(be.getMsgId(),be.getInserts(),be.getCause());
                    else
                        bridgeInstance.getLog().error(be.getMsgId(),be.getInserts());
                        	        
		        } 
		        else
		        { 
		 	        log.error(15,new Object[]{name, be}, be);
		        }
	            // Shuts the half-started bridge down and clears the field, so a later startBridge
	            // is not refused as already running.
	            bridgeInstance.shutdown();
		       bridgeInstance = null;
			    throw new BridgeManagementException(BridgeManagementException.BRIDGE_START_ERROR);
	       }
	       catch(Throwable throwable)
	       {
	       		log.error(15,new Object[]{name, throwable}, throwable);
	            bridgeInstance.shutdown();
		       bridgeInstance = null;
			    throw new BridgeManagementException(BridgeManagementException.BRIDGE_START_ERROR);
	       }

		}
	 }
   public void stopBridge(String name) throws BridgeManagementException
   {
      this.name = name;
      // Requires both the name record and a live instance. A name not in runningBridges fails even
      // while some other bridge is live.
      if (!runningBridges.contains(name) || bridgeInstance==null)
      {
				log.info(25,new Object[]{name});
				throw new BridgeManagementException(BridgeManagementException.BRIDGE_INSTANCE_IS_NOT_RUNNING);
      }
      try
      {
     	   // A BridgeException from stop is ignored, so the shutdown and clean-up below still run.
     	   bridgeInstance.stop();
      }
      catch (BridgeException e)
      {
     	   // nothing to do here, the bridge is already stopped so proceed.
      }
      bridgeInstance.shutdown();
	   runningBridges.remove(name);
      bridgeInstance = null;
      log.info(103,new Object[]{name});
   }
   
   // stops the current bridge instance, if there is one.
   public void stop() throws BridgeManagementException
	{
      // Passes the live bridge's own name to stopBridge. With no live bridge it does nothing.
      if(bridgeInstance != null)
	   	stopBridge(bridgeInstance.getName());
	}
   
   public static BridgeManagerProvider getInstance()
   {
      if(singleton == null)
			singleton = new BridgeManagerProvider();

      return singleton;
   }

  /**
   * Copies the bridge.properties resource found next to the Bridge class, line by line, into the
   * new bridge directory. Each line ending is rewritten as the platform line separator.
   */
  private void createDefaultPropsFileForbridge(String name) throws BridgeManagementException
  {
   try
   {
		// if directory is not created successfully , then throw..
	  File bridgeDirectory = new File(getbridgeNameDirPath(name));
      // mkdirs also returns false when the directory already exists. A leftover bridge directory
      // that has no properties file therefore fails here with CONFIG_DIR_CREATION_ERR.
      boolean created = bridgeDirectory.mkdirs();
      if (! created)
      {
         log.error(22,new Object[]{name});
		 throw new BridgeManagementException(BridgeManagementException.CONFIG_DIR_CREATION_ERR);
      }
     File configFile = new File(getbridgeNameDirPath(name), "bridge.properties");
     FileOutputStream out = new FileOutputStream(configFile);
     
     // copy the default bridge.properties bundled with the Bridge class
     InputStream in = Bridge.class.getResourceAsStream("bridge.properties");
      
        
     // InputStreamReader and OutputStreamWriter are built without a charset, so both use the
     // platform default.
     BufferedReader reader = new BufferedReader(new InputStreamReader(in));
     BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
       
      String newline = System.getProperty("line.separator");
      String line = reader.readLine();
      while(line!= null)
      {
         writer.write(line + newline);
         line = reader.readLine();
      }
     writer.flush();
     writer.close();
     reader.close();
     in.close();
     out.close();
   }

   catch(FileNotFoundException fnfe)
   {
		// This catch must precede the IOException catch because FileNotFoundException is its
		// subclass. It arises, for example, when the output file cannot be opened.
		log.error(23,new Object[]{name, "bridge.properties"});
		throw new BridgeManagementException(BridgeManagementException.FILE_NOT_FOUND_ERR);
   }

   catch(IOException ioe)
   {
		log.error(24,new Object[]{name, "bridge.properties"});
   	throw new BridgeManagementException(BridgeManagementException.IO_EXCEPTION);
   }
 } 

 
  /**
   * Creates the directory and any missing parents, then makes it the base for every later path
   * lookup. Passing null clears the base.
   */
  public void setDataDirectory(String dirName) throws BridgeManagementException
  {
    File dir = null;
    
    if (dirName !=null)
    {
       dir = new File(dirName);
       
       
       
       if(!dir.exists())
       {   
        boolean success=dir.mkdirs();
      if (!success)
      {
      log.error(22,new Object[]{dirName});
      throw new BridgeManagementException(BridgeManagementException.CONFIG_DIR_CREATION_ERR);
      }
      }
     
    }        
   
     // Not reached when mkdirs fails, so the previous base stays in place after a throw.
     this.baseDataDir=dir;
          
  }

 	/**
 	 * A bridge counts as created exactly when its properties file exists. The answer therefore
 	 * depends on the base set by the last setDataDirectory call.
 	 */
 	public boolean isBridgeCreated (String name)
 	{
		File file = new File(getbridgeNameDirPath(name),"bridge.properties");
		// if configuration file exists , then this bridge is created.
		return file.exists();
 	}

	/**
	 * Builds name + separator + bridge.properties, for example mb1/bridge.properties, without any
	 * base directory.
	 */
	private String getConfigFileName(String bridgeName)
	{
		String pathSeparator = File.separator;
		StringBuffer buffer = new StringBuffer();
		buffer.append(bridgeName);
        buffer.append(pathSeparator);
		buffer.append("bridge.properties");

		return buffer.toString();
	}

	// method to set Log.
	public void setLog(ComponentLog log)
	{
   		this.log = log;
	}
	
	public void setAutomaticStart (boolean autostart) throws BridgeManagementException
	{
	}
	
 	/**
 	 * Joins the base and the name with the platform separator: base /data and name mb1 give
 	 * /data/mb1. A base that is just / or \ would yield a doubled separator, so only the separator
 	 * and the name are used, giving /mb1.
 	 */
 	private String getbridgeNameDirPath(String name)
 	{
 		String bridgePath = null;
 		
 		
 		if(this.baseDataDir != null)
 		{
 		 String dataDirString = this.baseDataDir.getPath();
 		 if (!dataDirString.equals("\\") && !dataDirString.equals("/"))
          bridgePath = new StringBuffer().append(this.baseDataDir).append(File.separator).append(name).toString();
          else //check if its a root directory, so append in the name where it starts with "/"
          bridgePath = new StringBuffer().append(File.separator).append(name).toString();
        
 			
 	    }
 	    else
 			bridgePath = name;
 		
        return bridgePath;
 	}
}
