package com.ibm.micro.persist.rdb;

import com.ibm.micro.BrokerProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Java Command Line Processor for DB2E
 * <p>This class enables for testing of SQL statements directly on the database.
 * Expects the MicroBroker name and the data directory as parameters.</p>
 */
public class DB2eJavaCLP {
	public static final String copyright = "Licensed Materials - Property of IBM. (C) Copyright IBM Corp. 2004, 2005. All Rights Reserved. IBM is a registered trademark of IBM Corp.";

	public static final int UNDEFINED_STMT = -1;

	public static final int INVALID_STMT = -2;

	public static final int QUERY_TYPE = 1;

	public static final int UPDATE_TYPE = 2;

	public static final int MAX_QUERY_LEN = 40;

	public static final String DB_DRIVER = "com.ibm.db2e.jdbc.DB2eDriver"; // DB2E Driver

	/**
	 * Static, so every new instance overwrites the URL seen by all others.
	 */
	public static String DB_URL = null;

	// Store result data
	private ResultSet rSet = null;

	private ResultSetMetaData rMD = null;

	// JDBC database connection object
	private Connection con = null;

	// JDBC database statement object
	private Statement stmt = null;

	// Standard input, read one line per query; a single reader keeps the lines it has buffered
	private BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Opens the JDBC connection and creates a statement object
	 * thorough which to query the database.
	 */
	public DB2eJavaCLP(BrokerProperties brokerProps) throws Exception {
		// The URL comes from the RDB_URL entry of the broker config; if it is absent,
		// getConnection receives null and fails.
		DB_URL = brokerProps.getProperty("RDB_URL");

		// Loading the driver class registers it with DriverManager; without this getConnection
		// finds no driver for the URL.
		Class.forName(DB_DRIVER).newInstance();
		con = DriverManager.getConnection(DB_URL);
		stmt = con.createStatement();
	}

	/**
	 * Returns the trimmed line, or null at end of input or after an IOException.
	 */
	public String getQuery() {
		// Read query from keyboard
		String query = null;

		try {
			// read one line from stdin and trim it
			byte[] data = new byte[MAX_QUERY_LEN];
			query = in.readLine();
			return (query == null) ? null : query.trim();
		} catch (IOException e) {
			System.out.println(e.toString());
			return null;
		}
	}

	/**
	 * The statement is closed before its connection; every exception in the SQLException chain is
	 * printed.
	 */
	public void stop() {
		try {
			if (stmt != null)
				stmt.close();
			if (con != null)
				con.close();
		} catch (java.sql.SQLException e) {
			SQLException sqlEx = e;
			while (sqlEx != null) {
				System.out.println("SQLERROR: \n" + sqlEx.getErrorCode() + ", SQLState: " + sqlEx.getSQLState()
						+ ", Message: " + sqlEx.getMessage() + ", Vendor: " + sqlEx.getErrorCode());
				sqlEx = sqlEx.getNextException();
			}
		}
	}

	/**
	 * Keeps the result set and its metadata in fields for displayResultSet, which must only run
	 * after this returns true.
	 */
	public boolean executeQuery(String query) {
		try {
			rSet = stmt.executeQuery(query);
			rMD = rSet.getMetaData();
		} catch (java.sql.SQLException e) {
			SQLException sqlEx = e;
			while (sqlEx != null) {
				System.out.println("SQLERROR: \n" + sqlEx.getErrorCode() + ", SQLState: " + sqlEx.getSQLState()
						+ ", Message: " + sqlEx.getMessage() + ", Vendor: " + sqlEx.getErrorCode());
				sqlEx = sqlEx.getNextException();
			}
			return false;
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Returns the update count, or -1 after any failure.
	 */
	public int executeUpdate(String query) {
		int numRows = -1;
		try {
			numRows = stmt.executeUpdate(query);
		} catch (java.sql.SQLException e) {
			SQLException sqlEx = e;

			while (sqlEx != null) {
				System.out.println("SQLERROR: " + sqlEx.getErrorCode() + ", SQLState: " + sqlEx.getSQLState()
						+ ", Message: " + sqlEx.getMessage() + ", Vendor: " + sqlEx.getErrorCode());
				sqlEx = sqlEx.getNextException();
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			return -1;
		}
		return numRows;
	}

	/**
	 * Format String of any length so it can be used to write
	 * formatted table information out to stdout.
	 * in     - the string to format
	 * len    - number of chars in the resulting string
	 * pad    - the char to prepend or append pad with
	 * padMode - the direction in which to pad (-1==left,1==right)
	 */
	public static String format(String in, int len, String pad, int padMode) {
		int diff = 0;
		String result = "";

		// null instring = no string at all, null string is not allowed
		if (in == null)
			in = "";

		// calc the diff between instring length and desired length
		diff = len - in.length();

		// one char pad only
		if (pad.length() > 1)
			pad = pad.substring(0, 1);

		// if the string is longer than desired, truncate it
		if (diff < 0) {
			result = in.substring(0, len);
		} else {
			if (padMode == -1) {
				for (int i = 0; i < diff; i++)
					result += pad;
			}

			result += in;

			if (padMode == 1) {
				for (int i = 0; i < diff; i++)
					result += pad;
			}
		}
		return result;
	}

	/**
	 * Determine the type of query entered from the command line
	 * return QUERY_TYPE = query
	 * return UPDATE_TYPE = update
	 */
	public static int stmtType(String query) {
		int stmtType = UNDEFINED_STMT;
		int check = 0;
		// to simplify parsing, make everything uppercase
		query = query.toUpperCase();

		// if there is a select AND a from, this is a query
		if (query.indexOf("SELECT", 0) != -1 && query.indexOf("FROM", 0) != -1) {
			stmtType = QUERY_TYPE;
		} else {
			stmtType = UPDATE_TYPE;
		}
		return stmtType;
	}

	/**
	 * Columns use the driver's display size, so longer values are cut and null values print as
	 * blanks.
	 */
	public void displayResultSet() {
		int numCols = 0;
		int colSize = 0;
		int numRows = 0;
		String colName = null;

		try {
			// Display headers
			System.out.print("\n");
			for (int i = 1; i <= rMD.getColumnCount(); i++) {
				System.out.print(format(rMD.getColumnName(i).toUpperCase(), rMD.getColumnDisplaySize(i), " ",
						1));
				System.out.print("  ");
			}
			System.out.print("\n");

			// Display table header separator
			for (int i = 1; i <= rMD.getColumnCount(); i++) {
				// Formatting "-" padded with "-" yields exactly the column width in dashes.
				System.out
						.print(format("-", rMD.getColumnDisplaySize(i), "-", 1));
				System.out.print("  ");
			}
			System.out.print("\n");

			// Display table content
			while (rSet.next()) {
				for (int i = 1; i <= rMD.getColumnCount(); i++) {
					System.out.print(format(rSet.getString(i), rMD.getColumnDisplaySize(i), " ",
							1));
					System.out.print("  ");
				}
				numRows++;
				System.out.print("\n");
			}

			// Number of rows affected
			System.out.print("\n");
			System.out.println("Number of rows: " + numRows + "\n");
		} catch (java.sql.SQLException e) {
			SQLException sqlEx = e;
			while (sqlEx != null) {
				System.out.println("SQLERROR: \n" + sqlEx.getErrorCode() + ", SQLState: " + sqlEx.getSQLState()
						+ ", Message: " + sqlEx.getMessage() + ", Vendor: " + sqlEx.getErrorCode());
				sqlEx = sqlEx.getNextException();
			}
		}
	}

	/**
	 * Entry method for instance
	 */
	public static void main(String[] args) {
		try {
			String query = null;
			ResultSetMetaData rMD = null;
			ResultSet rS = null;
			int numCols = 0;
			int colSize = 0;
			int numRows = 0;
			String colName = null;

			/* Validate parameters */
			if (parametersAreValid(args) && configFileExists(args) && usingRDBPersistence(args)) {
				// load the broker config and open the connection
				String configFileName = getConfigFileName(args);
				BrokerProperties brokerProps = new BrokerProperties(configFileName);
				DB2eJavaCLP clp = new DB2eJavaCLP(brokerProps);

				System.out.println("\n\n\n------------------------------------------------------------");
				System.out.println("       DB2 Everyplace Command Line Processor For Java");
				System.out.println("------------------------------------------------------------\n");
				while (true) {
					numRows = 0;
					// Prompt for query
					System.out.print("CLP:> ");
					System.out.flush();

					// Read query from keyboard
					query = clp.getQuery();

					// Case-insensitive prefix match, so any line starting with quit or exit, such
					// as "exiting", ends the loop, as does the end of the input.
					if (query == null || query.toLowerCase().indexOf("quit", 0) == 0
							|| query.toLowerCase().indexOf("exit", 0) == 0)
						break;

					// execute query, query return or update?
					switch (stmtType(query)) {
						case QUERY_TYPE:
							if (clp.executeQuery(query))
								clp.displayResultSet();
							break;
						case UPDATE_TYPE:
							numRows = clp.executeUpdate(query);
							System.out.println("\n" + numRows + " rows updated\n");
							break;
						case UNDEFINED_STMT:
							break;
						default:
							// THIS SHOULD NEVER HAPPEN
							break;
					}

				}

				// clean up and close
				clp.stop();
			}
		} catch (Exception e) {
			System.out
					.println("ERROR: The Command Line processor stopped because of the following error: " + e);
		}
	}

	/**
	 * Get the full name of the config file, based on the command line arguments passed in.
	 */
	private static String getConfigFileName(String args[]) {
		String brokerName = args[0];
		String dataDir = args[1];
		String configFileName = dataDir + File.separator + brokerName + File.separator + "micro.cfg";
		return configFileName;
	}

	/**
	 * Check that the command line parameters have been populated.  Report on any
	 * errors
	 */
	private static boolean parametersAreValid(String args[]) {
		boolean parametersValid = false;
		String brokerName = null;
		String dataDir = null;
		if (args.length == 2) {
			brokerName = args[0];
			dataDir = args[1];
			parametersValid = true;
		} else {
			System.err
					.println("ERROR: The MicroBroker Name and data directory were not specified.");
		}
		return parametersValid;
	}

	/**
	 * Check the existence of the config file.
	 * @return  true - The config file was found
	 *          false - The config file was not found.
	 */
	private static boolean configFileExists(String args[]) {
		File configFile = null;
		String configFileName = getConfigFileName(args);
		configFile = new File(configFileName);
		boolean fileExists = configFile.exists();
		if (!fileExists) {
			System.err.println("ERROR: The MicroBroker configuration file could not be found.  Its location was specified as '"
				+ configFileName + "'.");
			System.out.println("INFO: Please check that the MicroBroker name and data directory parameter values specified are correct.");
		}
		return fileExists;
	}

	/**
	 * Determine if the persistence interface used by produce is rdb persistence.
	 * @return  true - The persistence interface is rdb
	 *          false - The persistence interface is not rdb or it is not defined
	 */
	private static boolean usingRDBPersistence(String args[]) {
		FileInputStream fileInputStream;
		Properties props;
		String rdbPersistence = "rdb.RDBPersistence";
		String persistenceInterfaceKey = "PersistenceInterface";
		String persistenceInterface = null;
		boolean isUsingRDB = false;
		String configFileName = null;
		try {
			configFileName = getConfigFileName(args);
			fileInputStream = new FileInputStream(configFileName);
			props = new Properties();
			props.load(fileInputStream);
			fileInputStream.close();
			persistenceInterface = props.getProperty(persistenceInterfaceKey);
			isUsingRDB = rdbPersistence.equals(persistenceInterface);
		} catch (FileNotFoundException fnfe) {
			System.err.println("ERROR: The MicroBroker configuration file could not be found.  Its location was specified as '"
				+ configFileName + "'.");
			System.out.println("INFO: Please check that the MicroBroker name and data directory parameter values specified are correct.");
		} catch (IOException ioe) {
			System.err.println("ERROR: An error occured when reading the MicroBroker config file '" + configFileName + "'.");
		} finally {
			if (!isUsingRDB) {
				System.out.println("INFO: The MicroBroker is not using RDB persistence which is required to perform this operation.");
			}
		}
		return isUsingRDB;
	}
}
