/*
 * Runs a relational-database housekeeping task for one named broker, with the actual work left to
 * a subclass's performTask. handleTask takes a broker name and data directory, checks that the
 * broker's micro.cfg exists and names "rdb.RDBPersistence" as its PersistenceInterface, and only
 * then calls process. process opens a JDBC connection from the config's RDB_Driver and RDB_URL
 * settings, runs performTask, then closes the statement and connection. Failures are printed to
 * the console rather than thrown. configFileExists must run before usingRDBPersistence and setup,
 * because it sets configFileName, which both of them read.
 */
package com.ibm.micro.persist.rdb;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.diagnostics.MbException;

import java.io.File;
import java.sql.DriverManager;
import java.util.Properties;

public abstract class RDBHousekeeping 
{
	/**
	 * Set only by parametersAreValid and null until then; configFileExists and getTablePrefix
	 * dereference or concatenate them.
	 */
	protected String brokerName      = null;
	protected String dataDir         = null;
	protected String configFileName  = null;
	/**
	 * Opened by setup, used by the subclass's performTask, and closed by tidyUp.
	 */
	protected java.sql.Connection con       = null;
	protected java.sql.Statement  st        = null;
	
	protected void handleTask(String[] parameters)
	{
		if(parametersAreValid(parameters))
		{
			BrokerProperties brokerProps = null;
			
			if(configFileExists() && usingRDBPersistence())
			{
				process();	
			}
		}
	}
	
	protected void process()
	{
		try
		{
			// setup must come first so that con and st exist for performTask; tidyUp is reached
			// only if performTask returns normally.
			setup();
			
			performTask();
			
			tidyUp();
		}
		catch (java.sql.SQLException e)
		{
			java.sql.SQLException sqlEx = e;
			// SQLExceptions can be chained, so each linked exception is printed with its vendor
			// error code until getNextException returns null.
			while (sqlEx != null)
			{
				System.out.println("ERROR: An SQL error has occurred. Please make sure that the MicroBroker is not running. (SQLERROR: " + sqlEx.getErrorCode() + ")" + " Message: " + sqlEx.getMessage());
				sqlEx = sqlEx.getNextException ();
			}
		}
		catch (ClassNotFoundException cnfe)
		{
			System.out.println("ERROR: "+cnfe);
		}
		catch (Exception ex)
		{
			// Any other failure, including an MbException from reading the broker properties, ends
			// here and its details are not printed.
			System.out.println("ERROR: The task was not completed successfully.");
		}
	}
	
	protected abstract void performTask();	
	   
	protected boolean parametersAreValid(String[] args)
	{
		// Exactly two arguments are required, in the order name then directory; an empty array or
		// any other count prints the missing-parameters message and returns false.
		if (args.length == 2)
		{
			brokerName = args[0];
			dataDir    = args[1];
			return true;
		}
		else
		{
			parametersMissingMsg();
			return false;
		}
	}
	
	protected void parametersMissingMsg()
	{
		System.err.println("ERROR: The MicroBroker name and data directory were not specified.");
	}
	
	protected void configFileNotFoundMsg()
	{
		System.err.println("ERROR: The MicroBroker configuration file could not be found.  Its location was specified as '"+configFileName+"'.");
		System.out.println("INFO: Please check that the MicroBroker name and data directory parameter values specified are correct.");
	}
	
	protected boolean configFileExists()
	{
		File configFile   = null;   		
		boolean fileExists;
		
		// For example, data directory "/var/mb" and broker "B1" give "/var/mb/B1/micro.cfg" with a
		// "/" separator.
		configFileName = getDataDir() + java.io.File.separator + getBrokerName() + java.io.File.separator + "micro.cfg";
		
		configFile = new File(configFileName);
		
		fileExists = configFile.exists();
		
		if(!fileExists)
		{	   	
			configFileNotFoundMsg();
		}
		
		return fileExists;
	}
	
	protected boolean usingRDBPersistence()
	{
		String rdbPersistence       = "rdb.RDBPersistence";
		String persistenceInterfaceKey = "PersistenceInterface";    	
		boolean isUsingRDB = false;
		
		try
		{
			java.io.FileInputStream fileInputStream = new java.io.FileInputStream(configFileName);
			Properties props = new Properties();
			props.load(fileInputStream);
			fileInputStream.close();
			String persistenceInterface = props.getProperty(persistenceInterfaceKey);
			
			// Calling equals on the constant means a missing key, where getProperty returns null,
			// yields false instead of throwing.
			isUsingRDB = rdbPersistence.equals(persistenceInterface);
		}
		catch (java.io.FileNotFoundException fnfe)
		{
			configFileNotFoundMsg();
		}
		catch (java.io.IOException ioe)
		{
			errProcessingConfigFile();
		}
		finally
		{
			// The finally block runs after a missing file or read error too, so those cases print
			// both their error and this info message.
			if(!isUsingRDB)
			{
				notUsingRDBMsg();
			}
		}
		
		return isUsingRDB;
	}
	
	protected void notUsingRDBMsg()
	{
		System.out.println("INFO: The MicroBroker is not using RDB persistence which is required to perform this operation.");
	}
	
	protected void errProcessingConfigFile()
	{
		System.err.println("ERROR: An error occured when reading the MicroBroker config file '"+configFileName+"'.");
	}
	
	protected void setup() throws java.sql.SQLException, MbException, ClassNotFoundException
	{
		BrokerProperties brokerProps = new BrokerProperties(getConfigFileName());
		String driver = brokerProps.getProperty("RDB_Driver");
		String url = brokerProps.getProperty("RDB_URL");
		
		// Loading the driver class by name lets DriverManager find it; an unknown name throws
		// ClassNotFoundException, which process reports.
		Class.forName(driver);
		
		con = DriverManager.getConnection(url);
		
		st  = con.createStatement();
	}
	
	protected void tidyUp() throws java.sql.SQLException
	{
		st.close();

		con.close();
	}

	// *** get methods ***

	protected String getConfigFileName()
	{
		return configFileName;
	}
	
	protected String getBrokerName()
	{
		return brokerName;
	}
	
	protected String getDataDir()
	{
		return dataDir;
	}

	protected String getTablePrefix()
	{
		// Table names are prefixed with at most the first 7 characters of the broker name, upper-cased.
		String tableNamePrefix = null;

		// For example, "brokername1" gives "BROKERN", while "mb" gives "MB".
		if ( getBrokerName().length() > 7 )
		{
			tableNamePrefix = getBrokerName().substring(0,7).toUpperCase();
		}
		else
		{
			tableNamePrefix = getBrokerName().toUpperCase();
		}
		
		return tableNamePrefix;
	}
}
