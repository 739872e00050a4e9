package com.ibm.micro.persist.rdb;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.Debug;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.mqisdp.persist.WMQTTPersistence;
import com.ibm.micro.mqisdp.queue.QueuedPubrel;
import com.ibm.micro.persist.PubSubPersistence;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.PublicationPointer;
import com.ibm.micro.storage.PublicationRecipient;
import com.ibm.micro.storage.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.micro.utils.StringUtils;
import com.ibm.mqtt.MqttUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Database Persistence Manager Plugin<br>
 * Stores publications, subscriptions and the MQTT/WMQTT state of the broker
 * in relational tables through the Java jdbc interface. The tables are
 * created at initialisation if they do not already exist.
 * <p>
 * Configuration parameters:<br>
 *   RDB_Driver=<i>jdbc driver class name</i><br>
 *   RDB_Driver_Version=<i>jdbc driver version</i><br>
 *   RDB_URL=<i>URL to jdbc driver</i><br> 
 * <p>
 * Drivers with specific handling: 
 *   <ol>
 *   <li> com.ibm.db2e.jdbc.DB2eDriver
 *   <li> com.ibm.db2j.jdbc.DB2jDriver (the version defaults to 5.1)
 *   </ol>
 * <p>
 * <b>Notes</b> 
 *   <ul>
 *   <li> Table names are prefixed with the upper-cased broker name, cut to
 *     seven characters.
 *   <li> Columns (primary keys underlined):<br>
 *     <i>prefix_</i>PUBS (<u>HPUBID, LPUBID</u>, CLIENTID, TOPIC, MSG, QOS, RETAIN, ENABLED)<br> 
 *     <i>prefix_</i>CHUNKS (<u>HPUBID, LPUBID, CHUNK</u>, MSG)<br> 
 *     <i>prefix_</i>RECIPIENTS (<u>HPUBID, LPUBID, CLIENTID</u>, DUP, QOS)<br> 
 *     <i>prefix_</i>SUBS (HID, LID, <u>CLIENTID</u>, QOS, <u>TOPIC</u>)<br> 
 *     <i>prefix_</i>MQTTINMAP (<u>CLIENTID, MSGID</u>, HPUBID, LPUBID)<br> 
 *     <i>prefix_</i>MQTTOUTMAP (<u>CLIENTID</u>, MSGID, <u>HPUBID, LPUBID</u>)<br>  
 *     <i>prefix_</i>QRELS (<u>MSGID, CLIENTID</u>, DUP)<br>
 *     <i>prefix_</i>WILLS (<u>CLIENTID</u>, TOPIC, MSG, QOS, RETAIN)<br> 
 *   <li> Messages longer than MAX_MSG are split, the remainder being stored
 *     in the CHUNKS table.
 *   </ul>
 */

public class RDBPersistence implements PubSubPersistence, WMQTTPersistence {

  public static final String copyright = "Licensed Materials - Property of IBM. " +
  "(C) Copyright IBM Corp. 2004, 2005. All Rights Reserved. IBM is a registered trademark of IBM Corp.";

  /**
   * These are quoted SQL literals for concatenated statements. Prepared statements bind the bare
   * "T"/"F" instead, and readers compare with equals("T").
   */
  private static final String TRUE= "'T'";
  private static final String FALSE= "'F'";

  private String myID = null;
  private Statement stPub  = null;
  private Statement stSub  = null;
  private Statement stMQ   = null;
  private Statement stTTI  = null;
  private Statement stTTO  = null; 
  private Connection con    = null;

  private PreparedStatement insChunks = null;
  private PreparedStatement insPubs = null;
  private PreparedStatement insWills = null;

  private PreparedStatement putSubDeleteOldStmt = null;
  private PreparedStatement putSubInsertStmt = null;

  /**
   * These are static, so whichever instance last calls initialise decides the driver, version and
   * dbError for every instance.
   */
  private static String rdbDriver = null;
  private static String rdbDriverVersion = null;

  // some drivers handle BLOBs differently
  private final static String DB2E_DRIVER = "com.ibm.db2e.jdbc.DB2eDriver";
  private final static String CLOUDSCAPE_DRIVER = "com.ibm.db2j.jdbc.DB2jDriver";

  // driver-specific static error queries
  public static RDBError dbError = null;
  // driver-specific blob queries
  public String msgType = null;

  /**
   * Requires rdbDriver to be set. Calling equals on a null driver name throws
   * NullPointerException.
   */
  private static RDBError getError() {
  	if (rdbDriver.equals(DB2E_DRIVER)) {
  		return new DB2eError();
  	} else if (rdbDriver.equals(CLOUDSCAPE_DRIVER)) {
  		return new CloudscapeError();  		
  	} else {
  		return new RDBError();
  	}
  }
  
  /**
   * Returns the SQL column type used for every MSG column. This has the side effect of defaulting
   * rdbDriverVersion for Cloudscape, so an unversioned Cloudscape driver gets BIT VARYING.
   */
  private static String getMsgType() {
		String msgType = "BLOB";
		
		// cloudscape without a configured version is taken to be 5.1
		if ( (rdbDriverVersion == null) && (rdbDriver.equals(CLOUDSCAPE_DRIVER)) ) {
			rdbDriverVersion = "5.1";
		}
		
		// cloudscape 5.1 stores messages as BIT VARYING
		if (rdbDriver.equals(CLOUDSCAPE_DRIVER) && (rdbDriverVersion != null) && rdbDriverVersion.equals("5.1")) {
			msgType = "BIT VARYING";
		}
		
		return msgType;
  }
  
  /**
   * Gives the byte size of each MSG column and the split size used by putPub. It is 32000 by
   * default and 256000 for Cloudscape 5.1. It relies on getMsgType() having run first, so that an
   * unversioned Cloudscape is already taken as 5.1.
   */
  private static int getMaxMsg() {
		int max = 32000;
		
		if (rdbDriver.equals(CLOUDSCAPE_DRIVER) && (rdbDriverVersion != null) && rdbDriverVersion.equals("5.1")) {
			max = 256000;
		}
  	
  	return max;
  }
  
  public static final int MAX_TOPIC = 1000;
  /**
   * Set once by initialise. The tables are created with this size, so a value read later must
   * match the one used when the tables were created.
   */
  public int MAX_MSG;

	private BrokerProperties brokerProperties;
	private ComponentLog log;
	private Trace trace;

  /**
   * Open a jdbc connection to the database and create several tables
   */

  public void initialise(BrokerProperties theBrokerProperties, ComponentLog theLog, Trace theTrace) throws Exception {
  	brokerProperties = theBrokerProperties;
  	log = theLog;
  	trace = theTrace;
  	
    // get the basic names
    rdbDriver = brokerProperties.getProperty("RDB_Driver");
    rdbDriverVersion = brokerProperties.getProperty("RDB_Driver_Version");
    String brokerID = brokerProperties.getProperty("BrokerName");

    // Get DB parameters
    String driver = brokerProperties.getProperty("RDB_Driver");
    String url    = brokerProperties.getProperty("RDB_URL");

    if (driver == null) {
      throw new Exception("RDB_Driver not found (check config file)");
    }
    if (url == null) {
      throw new Exception("RDB_URL not found (check config file)");
    }
    driver = driver.trim();
    url = url.trim();

    // These three calls must stay in this order. getMsgType() may set rdbDriverVersion to "5.1",
    // and getMaxMsg() and the log message below read that value. All three must run before the
    // CREATE TABLE statements, which embed msgType and MAX_MSG.
    msgType = getMsgType();
    dbError = getError();
    MAX_MSG = getMaxMsg();
    
    myID = brokerID .trim().toUpperCase();

    // For example, " broker01 " becomes "BROKER0", giving tables such as BROKER0_PUBS. Brokers
    // whose upper-cased names share the first seven characters use the same tables.
    if (myID.length() > 7) {
      myID = myID.substring(0, 7);
    }

    if (Debug.NOTICE) {
      String symbolicDriverName = rdbDriver;
      if (rdbDriver.equals(DB2E_DRIVER)) {
      	symbolicDriverName = "DB2e";
      } else if (rdbDriver.equals(CLOUDSCAPE_DRIVER)) {
      	symbolicDriverName = "Cloudscape";
      	if (rdbDriverVersion != null) {
      		symbolicDriverName = symbolicDriverName + " " + rdbDriverVersion;
      	}
      }
      log.info(1400L, new Object[]{symbolicDriverName, driver, url});
    }
      
    // DB2e needs the database directory (the URL after the second ':') to exist
    if    (brokerProperties.getProperty("RDB_Driver").equals(
      "com.ibm.db2e.jdbc.DB2eDriver")) {
        // Takes the text after the second ':'. For example, "jdbc:db2e:/data/brk" gives
        // "/data/brk". If there is no second ':', indexOf returns -1, cInd falls back to 0, and
        // the whole URL is used as the directory.
        int cInd = 0;
      for (int i = 0; i < 2; i++) {
        cInd = url.indexOf(':', cInd) + 1;
      }
      String  dir = url.substring(cInd);

      File db2edir = new File(dir);
      if (!db2edir.exists()) { db2edir.mkdirs(); }
    }  
      
    // Loading the class runs the driver's static initialiser, which registers it with
    // DriverManager so that getConnection can find it.
    Class.forName(driver).newInstance();

    con = DriverManager.getConnection(url);

    // Only Cloudscape runs with auto-commit off. Its changes are committed only by the commit in
    // shutdown(), so work done since startup is kept only if shutdown() runs.
    if (rdbDriver.equals(CLOUDSCAPE_DRIVER)) con.setAutoCommit(false);

    // A JDBC Statement keeps only one open ResultSet at a time, and running a new query on it
    // closes the previous one. Each table group therefore has its own Statement so that queries on
    // different groups do not close each other's results.
    stPub  = con.createStatement();
    stSub  = con.createStatement();
    stMQ   = con.createStatement();
    stTTI  = con.createStatement();
    stTTO  = con.createStatement();

    // Pubs
    try {
      String sql = "CREATE TABLE " + myID + "_PUBS " +
                   "( HPUBID INTEGER NOT NULL,\t\t\t\t\t" +
                   "  LPUBID INTEGER NOT NULL,\t\t\t\t\t" +
                   "  CLIENTID VARCHAR(30) NOT NULL,\t\t\t" +
                   "  TOPIC VARCHAR(" + MAX_TOPIC + ") NOT NULL,\t" + 
                   "  MSG " + msgType + "(" + MAX_MSG + ") NOT NULL,\t" + 
                   "  QOS SMALLINT NOT NULL,\t\t\t\t\t" +
                   "  RETAIN VARCHAR(1) NOT NULL,\t\t\t\t" +
                   "  ENABLED VARCHAR(1) NOT NULL,\t\t\t\t" +
                   "  PRIMARY KEY(HPUBID, LPUBID) )\t\t\t";
      stPub.executeUpdate(sql);
    } catch (SQLException sqlEx) {
      // A table that already exists gives the driver's duplicate-object SQLState and is accepted
      // quietly. Any other failure is only logged, and the SELECT checks below then decide whether
      // initialise fails.
      if (!sqlEx.getSQLState().equals(dbError.getDupObjCode())) {
        dumpError("Creating PUBS table", sqlEx);
      }
    }
    try {
      stPub.executeUpdate("CREATE TABLE " + myID + "_CHUNKS " +
                   "( HPUBID INTEGER NOT NULL,\t\t\t\t" +
                   "  LPUBID INTEGER NOT NULL,\t\t\t\t" +
                   "  CHUNK SMALLINT NOT NULL,\t\t\t\t" +
                   "  MSG " + msgType + "(" + MAX_MSG + ") NOT NULL, " + 
                   "  PRIMARY KEY(HPUBID, LPUBID, CHUNK) )\t");
    } catch (SQLException sqlEx) {
      if (!sqlEx.getSQLState().equals(dbError.getDupObjCode())) {
        dumpError("Creating CHUNKS table", sqlEx);
      }
    }
    try {
      stPub.executeUpdate("CREATE TABLE " + myID + "_RECIPIENTS " +
                   "( HPUBID INTEGER NOT NULL,\t\t\t\t\t" +
                   "  LPUBID INTEGER NOT NULL,\t\t\t\t\t" +
                   "  CLIENTID VARCHAR(30) NOT NULL,\t\t\t" +
                   "  DUP CHAR(1) NOT NULL,\t\t\t\t\t" +		 
                   "  QOS SMALLINT NOT NULL,\t\t\t\t\t" +
                   "  PRIMARY KEY(HPUBID, LPUBID, CLIENTID) )\t");
    } catch (SQLException sqlEx) {
      if (!sqlEx.getSQLState().equals(dbError.getDupObjCode())) {
        dumpError("Creating RECIPIENTS table", sqlEx);
      }
    }
    // Subs
    try {
      stSub.executeUpdate("CREATE TABLE " + myID + "_SUBS " +
                   "( HID INTEGER NOT NULL,\t\t\t\t\t" +
                   "  LID INTEGER NOT NULL,\t\t\t\t\t" +
                   "  CLIENTID VARCHAR(30) NOT NULL,\t\t\t" +
                   "  QOS SMALLINT NOT NULL,\t\t\t\t\t" +
                   "  TOPIC VARCHAR(" + MAX_TOPIC + ") NOT NULL,\t" +
                   "  PRIMARY KEY(CLIENTID, TOPIC) )\t\t\t");
    } catch (SQLException sqlEx) {
      if (!sqlEx.getSQLState().equals(dbError.getDupObjCode())) {
        dumpError("Creating SUBS table", sqlEx);
      }
    }
    // In mapping
    try {
      stTTI.executeUpdate("CREATE TABLE " + myID + "_MQTTINMAP " +
                   "( CLIENTID VARCHAR(30) NOT NULL,\t\t\t" +
                   "  MSGID INTEGER NOT NULL,\t\t\t\t\t" +
                   "  HPUBID INTEGER NOT NULL,\t\t\t\t\t" +
                   "  LPUBID INTEGER NOT NULL,\t\t\t\t\t" +
                   "  PRIMARY KEY(CLIENTID, MSGID) )\t\t\t");
    } catch (SQLException sqlEx) {
      if (!sqlEx.getSQLState().equals(dbError.getDupObjCode())) {
        dumpError("Creating MQTTINMAP table", sqlEx);
      }
    }
    // Out mapping
    try {
      stTTO.executeUpdate("CREATE TABLE " + myID + "_MQTTOUTMAP " +
                   "( CLIENTID VARCHAR(30) NOT NULL,\t\t\t" +
                   "  MSGID INTEGER NOT NULL,\t\t\t\t\t" +
                   "  HPUBID INTEGER NOT NULL,\t\t\t\t\t" +
                   "  LPUBID INTEGER NOT NULL,\t\t\t\t\t" +
                   "  PRIMARY KEY(CLIENTID, HPUBID, LPUBID) )\t");
    } catch (SQLException sqlEx) {
      if (!sqlEx.getSQLState().equals(dbError.getDupObjCode())) {
        dumpError("Creating MQTTOUTMAP table", sqlEx);
      }
    }
    // Queued pubrels
    try {
      stMQ.executeUpdate("CREATE TABLE " + myID + "_QRELS " +    
                   "( MSGID INTEGER NOT NULL,\t\t\t" +
                   "  CLIENTID VARCHAR(30) NOT NULL,\t" +
                   "  DUP CHAR(1) NOT NULL,\t\t\t" +
                   "  PRIMARY KEY(MSGID, CLIENTID) )\t");
    } catch (SQLException sqlEx) {
      if (!sqlEx.getSQLState().equals(dbError.getDupObjCode())) {
        dumpError("Creating QRELS table", sqlEx);
      }
    }
    // Wills
    try {
      stMQ.executeUpdate("CREATE TABLE " + myID + "_WILLS " +    
                   "( CLIENTID VARCHAR(30) NOT NULL,\t\t\t" +
                   "  TOPIC VARCHAR(" + MAX_TOPIC + ") NOT NULL,\t" +
                   "  MSG " + msgType + "(" + MAX_MSG + "),\t\t\t" +
                   "  QOS SMALLINT NOT NULL,\t\t\t\t\t" +
                   "  RETAIN CHAR(1) NOT NULL,\t\t\t\t\t" +
                   "  PRIMARY KEY(CLIENTID) )\t\t\t\t\t"); 
    } catch (SQLException sqlEx) {
      if (!sqlEx.getSQLState().equals(dbError.getDupObjCode())) {
        dumpError("Creating WILLS table", sqlEx);
      }
    }
   
    // Make sure that all tables have the expected form
    // (this also fails if a table is locked)
    stPub.executeQuery("SELECT QOS FROM " + myID + "_PUBS").close();
    stPub.executeQuery("SELECT CHUNK FROM " + myID + "_CHUNKS").close();
    stPub.executeQuery("SELECT DUP FROM " + myID + "_RECIPIENTS").close();
    stSub.executeQuery("SELECT QOS FROM " + myID + "_SUBS").close();
    stTTI.executeQuery("SELECT MSGID FROM " + myID + "_MQTTINMAP").close();
    stTTO.executeQuery("SELECT MSGID FROM " + myID + "_MQTTOUTMAP").close();
    stMQ.executeQuery("SELECT MSGID FROM " + myID + "_QRELS").close();
    stMQ.executeQuery("SELECT QOS FROM " + myID + "_WILLS").close();

    // Prepare statements
    try {
      // A failure here is logged and leaves the field null, so initialise still completes.
      insChunks = con.prepareStatement("INSERT INTO " + myID + 
        "_CHUNKS VALUES (?, ?, ?, ?)");      
    } catch (SQLException sqlEx) { 
      dumpError("Creating insChunks", sqlEx);
    }
   
    try {
      insPubs = con.prepareStatement("INSERT INTO " + myID + 
        "_PUBS VALUES (?, ?, ?, ?, ?, ?, ?, ?)");    
    } catch (SQLException sqlEx) { 
      dumpError("Creating insPubs", sqlEx);
    }

    try {
      insWills = con.prepareStatement("INSERT INTO " + myID + 
        "_WILLS VALUES (?, ?, ?, ?, ?)");            
    } catch (SQLException sqlEx) {
      dumpError("Creating Will", sqlEx);
    }

    try {
      putSubDeleteOldStmt = con.prepareStatement("DELETE FROM " + myID + 
                                                 "_SUBS WHERE CLIENTID = ? AND TOPIC = ?");      
    } catch (SQLException sqlEx) { 
      dumpError("Creating putSubDeleteOld prepared statement", sqlEx);
    }
   
    try {
      putSubInsertStmt = con.prepareStatement("INSERT INTO " + myID + 
        "_SUBS VALUES (?,?,?,?,?)");      
    } catch (SQLException sqlEx) { 
      dumpError("Creating pubSubInsert prepared statement", sqlEx);
    }   
  }

  /**
   * Nothing to refresh for this implementation
   */
  
  public void refresh() throws Exception {
    
  }

  /**
   * Does not throw Exceptions immediately to ensure attempted shutdown of all 
   * components.
   * Throws the Exception from the first component that failed during shutdown, if any.
   */
  public void shutdown() throws Exception {
  	// Every close and the commit are attempted even after a failure. Only the first exception is
  	// rethrown.
  	Exception firstEx= null;
  	
  	try {
      stPub.close();
  	} catch (SQLException sqle) {
  		if (firstEx == null) {
  			firstEx = sqle;
  		}
    }
  	try {
      stSub.close();
  	} catch (SQLException sqle) {
  		if (firstEx == null) {
  			firstEx = sqle;
  		}
    }
  	try {
      stMQ.close();
  	} catch (SQLException sqle) {
  		if (firstEx == null) {
  			firstEx = sqle;
  		}
    }
  	try {
      stTTI.close();
  	} catch (SQLException sqle) {
  		if (firstEx == null) {
  			firstEx = sqle;
  		}
    }
  	try {
      stTTO.close();
  	} catch (SQLException sqle) {
  		if (firstEx == null) {
  			firstEx = sqle;
  		}
    }
  	// commit pending work (auto-commit is off for cloudscape)
  	try {
      // The commit must come before con.close(), otherwise Cloudscape's uncommitted work would not
      // be kept.
      con.commit();
  	} catch (SQLException sqle) {
  		if (firstEx == null) {
  			firstEx = sqle;
  		}
    }
  	try {
      con.close();
  	} catch (SQLException sqle) {
  		if (firstEx == null) {
  			firstEx = sqle;
  		}
    }
  	
  	if (firstEx != null) {
  		throw firstEx;
  	}
  }
  
  /**
   * Return the level of persistence support
   */

  public byte getLevelOfPersistence() {
    return 3;
  }
 
  /**
   * Return the name of this implementation
   */
  public String getName() {
    return "Database";
  }

  // -------------------------------------------------------------------------
  // UTILITY METHODS
  // -------------------------------------------------------------------------

  public synchronized byte[] execute(String query) {
    // Synchronized on this, and uses stPub, so any result set still open on stPub is closed by the
    // query.
    byte[] out = new byte[0];
    
    try {
      // Is it a SELECT statement?
      String  queryUC = query.toUpperCase();

      // A statement counts as a query whenever "SELECT" and "FROM" both appear anywhere in it,
      // case-insensitively. A DELETE with a sub-select therefore goes through executeQuery.
      if (  (queryUC.indexOf("SELECT", 0) != -1) && 
            (queryUC.indexOf("FROM", 0) != -1) ) {
        // Set up results construct; a rejected query goes to the catch below, which returns its error
        ResultSet res = stPub.executeQuery(query);
        ResultSetMetaData rmd = res.getMetaData();
        String[] cols = new String[rmd.getColumnCount()];
        int[]    widths = new int[rmd.getColumnCount()];
        for (int c = 0; c < rmd.getColumnCount(); c++) {
          cols[c] = rmd.getColumnName(c + 1);
          widths[c] = rmd.getColumnDisplaySize(c + 1);
          // Each column is at least as wide as its header.
          if (widths[c] < cols[c].length()) {
            widths[c] = cols[c].length();
          }
        }
        
        out = StringUtils.tableTop(query, cols, widths);

        // Fill with results
        while (res.next()) {
          for (int c = 0; c < rmd.getColumnCount(); c++) {
            cols[c] = res.getString(c + 1);
          }
          out = StringUtils.concat(out, StringUtils.tableRow(cols, widths));
        }
        
        out = StringUtils.concat(out, StringUtils.tableEnd(widths));
        return out;
      } else {
        int rows = update(query, stPub);
        return new StringBuffer().append(rows).append(" rows updated.")
                                 .toString().getBytes();
      }     
    } catch (SQLException sqlEx) {
      // Errors are returned as text in the output rather than thrown.
      return new StringBuffer().append("Error executing " +
        "query '").append(query).append("': ")
               .append(sqlEx).append(dbError.explain(sqlEx.getSQLState()))
               .append(" (SQLERROR: ").append(sqlEx.getErrorCode()).append(")")
               .append(" Message: ").append(sqlEx.getMessage()).toString().getBytes();
    }
  }
  
  /**
   * Called by the Connection Manager to store a client Publication
   */
  public boolean putPub(Publication pub) {
    String ret = (pub.retain ? TRUE : FALSE);
    String en = (pub.enabled ? TRUE : FALSE);

    // Messages larger than MAX_MSG are broken down: the first MAX_MSG bytes
    // go to the PUBS table, the rest is stored as indexed chunks in the
    // CHUNKS table

    byte[] msg = null;
    int val = 1;

    // For example, with MAX_MSG 32000, a 70000-byte message stores bytes 0-31999 in PUBS, bytes
    // 32000-63999 as chunk 0 and bytes 64000-69999 as chunk 1. A message of exactly 32000 bytes
    // gives numChunks 1 but no chunk rows.
    int numChunks = pub.msg.length / MAX_MSG;

    if (numChunks > 0) {
      msg = MqttUtils.SliceByteArray(pub.msg, 0, MAX_MSG);

      int offset = MAX_MSG;
      // Chunk numbers start at 0 and have no gaps. getPub(long) depends on this, since it reads
      // chunks 0 to COUNT(*)-1.
      short c = 0;

      while (offset < pub.msg.length) {
        int length = pub.msg.length - offset;

        if (length > MAX_MSG) {
          length = MAX_MSG;
        }

        int rep = 0;

        try {
          insChunks.setInt(1, hi(pub.getID()));
          insChunks.setInt(2, lo(pub.getID()));
          insChunks.setShort(3, c);
          insChunks.setBytes(4, MqttUtils.SliceByteArray(pub.msg, offset, length));
          rep = insChunks.executeUpdate();
        } catch (SQLException sqlEx) {
          dumpError("putPub()", sqlEx);
        }

        offset += length;

        // A failed chunk insert only marks the result as false. The loop goes on, and rows already
        // written stay in place.
        if (rep != 1) {
          val = 0;
        }
        c++;
      }
    } else {
      msg = pub.msg;
    }

    int rep = 0;

    try {
      insPubs.setInt(1, hi(pub.getID()));
      insPubs.setInt(2, lo(pub.getID()));
      insPubs.setString(3, pub.getClientID());
      insPubs.setString(4, pub.topic);
      insPubs.setBytes(5, msg);
      insPubs.setShort(6, (short) pub.QoS);
      // This uses the bare letters because the value is bound as a parameter, so the quoting in
      // TRUE/FALSE does not apply.
      insPubs.setString(7, pub.retain ? "T" : "F");
      insPubs.setString(8, pub.enabled ? "T" : "F");
      rep = insPubs.executeUpdate();
    } catch (SQLException sqlEx) {
      dumpError("putPub()", sqlEx);
    }

    if (rep != 1) {
      val = 0;
    }

    Enumeration i = pub.getRecipients();

    while (i.hasMoreElements()) {
      PublicationRecipient pr = (PublicationRecipient)i.nextElement();

      // The recipient's dup flag is written as the quoted 'T'/'F' literal and QoS as a number.
      // Only the client ID is quote-escaped.
      rep = update("INSERT INTO " + myID + "_RECIPIENTS VALUES "
            + "( " + hi(pub.getID()) + ", " + lo(pub.getID())  + ", '"
            +  sqlText(pr.clientID) + "'" + ", " + (pr.dup ? TRUE : FALSE) + ", " + pr.QoS + ")", stPub);

      if (rep != 1) {
        val = 0;
      }
    }

    // True only if every chunk, the PUBS row and every recipient insert each affected exactly one
    // row.
    return (val == 1);
  }

  /**
   * True only if exactly one PUBS row was updated. An unknown ID gives false.
   */
  public boolean enablePub(long pubID) {
    int val = update("UPDATE " + myID + "_PUBS "
          + "SET ENABLED = " + TRUE + " " + queryID(pubID), stPub);

    return (val == 1);
  }

  public boolean addPubRecipient(long pubID, String clientID, int QoS) {
    // A newly added recipient always starts with DUP 'F'. setPubDup sets it later.
    int val = update("INSERT INTO " + myID + "_RECIPIENTS VALUES "
          + "( " + hi(pubID) + ", " + lo(pubID) + ", '"
          + sqlText(clientID) + "'" + ", " + FALSE + ", " + QoS + ")", stPub);
      
    return (val == 1);
  }
    
  public boolean removePubRecipient(long pubID, String clientID) {
    int val = update("DELETE FROM " + myID + "_RECIPIENTS "
          + queryID(pubID) + " AND CLIENTID = '" + sqlText(clientID) + "'", stPub);
          
    return (val == 1);
  }

  /**
   * The publication IDs are read before the rows are deleted, because after the delete they could
   * no longer be found. Returns an empty Vector if the client had no rows, and null if an error
   * occurs.
   */
  public Vector removePubRecipient(String clientID) {
    Vector  v = new Vector();

    try {
      // Get HPUBID LPUBID pairs for the removed Pubs

      ResultSet res = query("SELECT HPUBID,LPUBID FROM " + myID + "_RECIPIENTS"
            + " WHERE CLIENTID = '" + sqlText(clientID) + "'", stPub);

      if (res != null) {
        while (res.next()) {
          v.addElement(new Long(join(res.getInt(1), res.getInt(2))));
        }
        res.close();
      }
      // Remove recipients

      update("DELETE FROM " + myID + "_RECIPIENTS"
            + " WHERE CLIENTID = '" + sqlText(clientID) + "'", stPub);
    } catch (SQLException sqlEx) {
      dumpError("removePubRecipient(" + clientID + ")", sqlEx);
      return (null);
    } catch (Exception e) {
      log.error(1404L, new Object[]{"removePubRecipient", clientID}, e);
      log.ffdc(e);
      return (null);
    }
    return (v);
  }
  
  public boolean setPubDup(long pubID, String clientID) {
    int val = update("UPDATE " + myID + "_RECIPIENTS "
          + " SET DUP = " + TRUE + " "
          + queryID(pubID) + " AND CLIENTID = '" + sqlText(clientID) + "'", stPub);
    
    return (val == 1);
  }    

  /**
   *  Get the Publication for the given ID
   */
  public Publication getPub(long pubID) {
    // The first MAX_MSG bytes come from PUBS. The remaining bytes are appended from CHUNKS in
    // chunk-number order. Returns null if no PUBS row exists for the ID.
    ResultSet res = query("SELECT CLIENTID,TOPIC,MSG,QOS,RETAIN,ENABLED FROM " 
        + myID + "_PUBS " + queryID(pubID), stPub);
        
    Publication gotPub = null;

    try {
      if (res.next()) {
        String clientID = res.getString(1);
        String topic = res.getString(2);
        byte[] msg = res.getBytes(3);
        int QoS = res.getInt(4);
        boolean retain = res.getString(5).equals("T");
        boolean enabled = res.getString(6).equals("T");

        res.close();

        // check for chunks

        res = query("SELECT COUNT(*) FROM " + myID + "_CHUNKS " + queryID(pubID), stPub);

        if (res.next()) {
          int numChunks = res.getInt(1);

          for (int c = 0; c < numChunks; c++) {
            // Each chunk is fetched with a new query on stPub. Running that query would close the
            // COUNT result anyway.
            res.close();
            res = query("SELECT MSG FROM " + myID + "_CHUNKS " + queryID(pubID) + " AND CHUNK = " + c, stPub);

            if (res.next()) {
              msg = MqttUtils.concatArray(msg, res.getBytes(1));
            }
          }
        }

        gotPub = new Publication(clientID, topic, msg, QoS, retain);
        gotPub.enabled = enabled;
        gotPub.setID(pubID);
      }
      res.close();
      // Get the recipients

      res = query("SELECT CLIENTID,DUP,QOS FROM " + myID + "_RECIPIENTS " + queryID(pubID), stPub);

      while (res.next()) {
        String client = res.getString(1);
        boolean dup = res.getString(2).equals("T");
        int QoS = res.getInt(3);

        gotPub.addRecipient(client, QoS);

        if (dup) {
          gotPub.setRecipientDup(client);
        }
      }
      res.close();
    } catch (SQLException sqlEx) {
      dumpError("getPub(" + pubID + ")", sqlEx);
    } catch (Exception e) {
      log.error(1404L, new Object[]{"getPub", new Long(pubID)}, e);
      log.ffdc(e);
    }
    return (gotPub);
  }
  
  /**
   * Get a Vector of Pointers to all publications known to this Provider.
   */
  public Vector getPub() {

    // All PUBS rows are collected before any recipient is read. The recipient queries reuse stPub,
    // and running them while iterating would close the PUBS result set.
    Vector list = new Vector();
    ResultSet res =
        query("SELECT HPUBID,LPUBID,CLIENTID,QOS,RETAIN,ENABLED FROM " + myID + "_PUBS", stPub);

    try {
      while (res.next()) {
        long pubID = join(res.getInt(1), res.getInt(2));
        String clientId = res.getString(3);
        int QoS = res.getInt(4);
        boolean retain = res.getString(5).equals("T");
        boolean enabled = res.getString(6).equals("T");

        // The topic and message are left null. Only the ID, origin, QoS, flags and recipients are
        // filled in.
        Publication gotPub =
        new Publication(clientId, null, null, QoS, retain);

        gotPub.enabled = enabled;
        gotPub.setID(pubID);
        PublicationPointer pubPointer = new PublicationPointer(gotPub);
        list.addElement(pubPointer);
      }
      res.close();

      Enumeration i = list.elements();

      while (i.hasMoreElements()) {
        PublicationPointer pp = (PublicationPointer) i.nextElement();
        res = query("SELECT CLIENTID,DUP,QOS FROM " +	myID + "_RECIPIENTS " + queryID(pp.getID()), stPub);

        while (res.next()) {
          String client = res.getString(1);
          boolean dup = res.getString(2).equals("T");
          int QoS = res.getInt(3);

          pp.addRecipient(client, QoS);

          if (dup) {
            pp.setRecipientDup(client);
          }
        }
        res.close();
      }
    } catch (SQLException sqlEx) {
      dumpError("getPub()", sqlEx);
    } catch (Exception e) {
      log.error(1405L, new Object[]{"getPub"}, e);
      log.ffdc(e);
    }
    return (list);
  }

  /**
   * Get a Vector of PublicationRecipients for the given clientID.
   */
  public Vector getPub(String clientID) {
    // Builds one PublicationRecipient per stored publication this client is a recipient of.
    // Returns an empty Vector if there are none.
    Vector list = new Vector();
    ResultSet res =
           query("SELECT HPUBID,LPUBID,DUP,QOS FROM " + myID + "_RECIPIENTS " 
           + "WHERE CLIENTID = '" + sqlText(clientID) + "'", stPub);

     try {
       while (res.next()) {
         long pubID = join(res.getInt(1), res.getInt(2));
         boolean dup = res.getString(3).equals("T");
         int QoS = res.getInt(4);
    
         // Add a new recipient
         
         list.addElement(new PublicationRecipient(clientID, dup, QoS, pubID));          
       }
       res.close();
     } catch (SQLException sqlEx) {
       dumpError("getPub(" + clientID + ")", sqlEx);
     } catch (Exception e) {
       log.error(1404L, new Object[]{"getPub", clientID}, e);
       log.ffdc(e);
     }
     return (list);
  }
    
  /**
   * Chunks and recipients are deleted before the PUBS row. Their counts are not checked, so a
   * publication without chunks or recipients can still be removed.
   */
  public boolean removePub(long pubID) {
    int chk;

    // remove any chunks

    chk = update("DELETE FROM " + myID + "_CHUNKS " + queryID(pubID), stPub);

    // remove recipients associated with the PubID

    chk = update("DELETE FROM " + myID + "_RECIPIENTS " + queryID(pubID), stPub);

    // remove the PubID

    int val = update("DELETE FROM " + myID + "_PUBS " + queryID(pubID), stPub);

    // True only if exactly one PUBS row was deleted.
    return (val == 1);
  }

  /**
   * Clear the retain flag of the given publication.
   */
  public boolean removePubRetain(long pubID) {
    int val = update("UPDATE " + myID + "_PUBS SET RETAIN = " + FALSE + " " + queryID(pubID), stPub);

    return (val == 1);
  }

  // -------------------------------------------------------------------------
  // WMQTT
  // -------------------------------------------------------------------------

  /**
   * Add an incoming MQTT mapping: clientID, mqtt msgID, Broker PubID
   */
  public boolean addInMapping(String clientID, int msgID, long pubID) {
    int val = update("INSERT INTO " + myID + "_MQTTINMAP VALUES" + "( '"
          + sqlText(clientID) + "'" + ", " + msgID + ", " + hi(pubID) + ", " + lo(pubID) + ")", stTTI);
    
    return (val == 1);
  }

  /**
   * Remove an incoming MQTT mapping.
   * return long - the PubID of the mapping or -1 if doesn't exist.
   */
  public long removeInMapping(String clientID, int msgID) {
    // The ID is read before the delete because the delete cannot return it. The delete runs even
    // when no mapping was found, in which case -1 is returned.
    long pubID = -1;

    pubID = getInMapping(clientID, msgID);

    update("DELETE FROM " + myID + "_MQTTINMAP" + " WHERE CLIENTID = '" + sqlText(clientID) + "'"
          + " AND MSGID = " + msgID, stTTI);

    return (pubID);
  }

  /**
   * Get the PubID mapped to the given clientID and msgID.
   * return long - the PubID or -1 if the map doesn't exist.
   */
  public long getInMapping(String clientID, int msgID) {
    long pubID = -1;

    ResultSet res = query("SELECT HPUBID,LPUBID FROM " + myID + "_MQTTINMAP"
          + " WHERE CLIENTID = '" + sqlText(clientID) + "'" + " AND MSGID = " + msgID, stTTI);

    try {
      if (res != null && res.next()) {
        pubID = join(res.getInt(1), res.getInt(2));
        res.close();
      }
    } catch (SQLException sqlEx) {
      dumpError("getInMapping", sqlEx);
    }
    return (pubID);
  }

  /**
  * Remove all incoming MQTT mappings for the given clientID
  */
  public boolean removeInMappings(String clientID) {
    int val = update("DELETE FROM " + myID + "_MQTTINMAP" + " WHERE CLIENTID = '" + sqlText(clientID) +  "'", stTTI);
    
    // Deleting zero or several rows counts as success. Only the -1 returned by update() on error
    // gives false.
    if (val >= 0) {
      return (true);
    } else {
      return (false);
    }
  }

  /**
   * Add an outgoing MQTT mapping: clientID, mqtt msgID, Broker PubID
   */
  public boolean addOutMapping(String clientID, int msgID, long pubID) {
    int val = update("INSERT INTO " + myID + "_MQTTOUTMAP VALUES" + "( '"
          + sqlText(clientID) + "'" + ", " + msgID + ", " + hi(pubID) + ", " + lo(pubID) + ")", stTTO);
          
    return (val == 1);
  }

  /**
   * Remove an outgoing MQTT mapping.
   * return long - the Broker PubID of the mapping or -1 if it doesn't exist.
   */
  public long removeOutMapping(String clientID, int msgID) {
    long pubID = -1;

    pubID = getOutMappingPubId(clientID, msgID);

    update("DELETE FROM " + myID + "_MQTTOUTMAP" + " WHERE CLIENTID = '" + sqlText(clientID) + "'"
          + " AND MSGID = " + msgID, stTTO);

    return (pubID);
  }

  /**
   * Get the mqtt msgID mapped to the given clientID and pubID.
   * return int - the mqtt msgID or -1 if the map doesn't exist.
   */
  public int getOutMappingMsgId(String clientID, long pubID) {
    int msgID = -1;
    ResultSet res = query("SELECT MSGID FROM " + myID + "_MQTTOUTMAP" + " WHERE CLIENTID = '" 
          + sqlText(clientID) + "'" + " AND HPUBID = " + hi(pubID) + " AND LPUBID = " + lo(pubID), stTTO);

    try {
      if (res != null) {
        if (res.next()) {
          msgID = res.getInt(1);
        }
        res.close();
      }
    } catch (SQLException sqlEx) {
      dumpError("getOutMappingMsgId", sqlEx);
    }
    return (msgID);
  }

  /**
   * Get the PubID mapped to the given clientID and msgID.
   * return long - the PubID or -1 if the map doesn't exist.
   */
  public long getOutMappingPubId(String clientID, int msgID) {
    long pubID = -1;
    ResultSet res = query("SELECT HPUBID,LPUBID FROM " + myID + "_MQTTOUTMAP" 
          + " WHERE CLIENTID = '" + sqlText(clientID) + "'" + " AND MSGID = " + msgID, stTTO);

    try {
      if (res != null) {
        if (res.next()) {
          pubID = join(res.getInt(1), res.getInt(2));
        }
        res.close();
      }
    } catch (SQLException sqlEx) {
      dumpError("getOutMappingPubId", sqlEx);
    }
    return (pubID);
  }

  /**
   * Get all outstanding msgIDs for a clientID
   * Vector - Vector of MsgIds as Integers, or null if there are none
   */
  public Vector  getOutMappingMsgIds(String  clientID) {
    // Returns null, not an empty Vector, when the client has no outgoing mappings.
    Vector msgIds = null;

    ResultSet res = query("SELECT MSGID FROM " + myID + "_MQTTOUTMAP"
          + " WHERE CLIENTID = '" + sqlText(clientID) + "'", stTTO);

    try {
      if (res != null) {
        while (res.next()) {
          if (msgIds == null) {
            msgIds = new Vector();
          }
          msgIds.add(new Integer(res.getInt(1)));
        }
        res.close();
      }
    } catch (SQLException sqlEx) {
      dumpError("getOutMappingMsgIds", sqlEx);
    }
    return(msgIds);
  }

  /**
   * Remove all outgoing MQTT mappings for the given clientID.
   */
  public boolean removeOutMappings(String clientID) {
    int val = 
          update("DELETE FROM " + myID + "_MQTTOUTMAP" + " WHERE CLIENTID = '" + sqlText(clientID) + "'", stTTO);
    
    if (val >= 0) {
      return (true);
    } else {
      return (false);
    }
  }

  // -------------------------------------------------------------------------
  // SUBSCRIPTIONS
  // -------------------------------------------------------------------------

  /**
   * Store subscription.  If subscription already exists, delete it first
   * and then overwrite.
   * return boolean - <code>true</code> if subscription has been stored,<br>
   *                  <code>false</code> otherwise.
   */
  public boolean putSub(Subscription sub) {
    // The old row for the same client and topic is deleted first, because CLIENTID and TOPIC
    // together form the primary key and the insert would otherwise fail. The result reflects only
    // the insert.
    int val = -1;
    
    try {
      // remove any old subs of the same name
      putSubDeleteOldStmt.setString(1, sub.client);
      putSubDeleteOldStmt.setString(2, sub.topic);
      val = putSubDeleteOldStmt.executeUpdate();
    } catch (SQLException sqlEx) {
      dumpError("putSub()", sqlEx);
    }
    
    try {
      // insert new sub
      putSubInsertStmt.setInt(1, hi(sub.id));
      putSubInsertStmt.setInt(2, lo(sub.id));
      putSubInsertStmt.setString(3, sub.client);
      putSubInsertStmt.setInt(4, sub.QoS);
      putSubInsertStmt.setString(5, sub.topic);
      val = putSubInsertStmt.executeUpdate();
    } catch (SQLException sqlEx) {
      dumpError("putSub()", sqlEx);
    }
    
    return (val == 1);
  }

  /**
   * Get a vector of all Subscriptions
   * return Vector - Vector of Subscriptions
   */
  public Vector getSub() {
    Vector subs = new Vector();
    // Reading by position assumes the CREATE TABLE column order: HID, LID, CLIENTID, QOS, TOPIC.
    ResultSet res = query("SELECT * FROM " + myID + "_SUBS", stSub);

    try {
      while (res.next()) {
        long id = join(res.getInt(1), res.getInt(2));
        String clientID = res.getString(3);
        int QoS = res.getInt(4);
        String topic = res.getString(5);
        Subscription sub = new Subscription(clientID, QoS, topic, id);
        subs.addElement(sub);
      }
      res.close();
    } catch (SQLException sqlEx) {
      dumpError("getSub()", sqlEx);
    } catch (Exception e) {
      log.error(1405L, new Object[]{"getSub"}, e);
      log.ffdc(e);
    }
    return (subs);
  }

  /**
   * Remove a subscription 
   */
  public boolean removeSub(String clientID, String topic) {
    int val = -1;

    try {  
      putSubDeleteOldStmt.setString(1, clientID);
      putSubDeleteOldStmt.setString(2, topic);
      val = putSubDeleteOldStmt.executeUpdate();
    } catch (SQLException sqlEx) {
      dumpError("removeSub()", sqlEx);
    }
    // True whenever the delete ran, even if no row matched. It is false only on an SQLException.
    return (val >= 0);
  }

  /**
   * Remove all subs for a given clientID
   * return boolean - <code>true</code> if ok,<br><code>false</code> otherwise
   */
  public boolean removeSub(String clientID) {
    int val = update("DELETE FROM " + myID + "_SUBS" + " WHERE CLIENTID = '" + sqlText(clientID) + "'", stSub);

    // Deleting zero rows still counts as success. Only the -1 returned by update() on error gives
    // false.
    if (val >= 0) {
      return (true);
    } else {
      return (false);
    }
  }

  // -------------------------------------------------------------------------
  // MQISDP ONLY
  // -------------------------------------------------------------------------
  
  /**
   * Store a will for the given client
   * returns boolean - <code>true</code> if the will has been stored
   */
  public boolean MQIsdpPutWill(String clientID, String willTopic,
         byte[] willMsg, int willQoS, boolean willRet) {
           
    String ret = willRet ? TRUE : FALSE;

    // remove any existing wills from this client
    
    int val = update("DELETE FROM " + myID + "_WILLS WHERE CLIENTID = '" + sqlText(clientID) + "'", stMQ);

    // WILLS.MSG is the only MSG column without NOT NULL, so a will with a null message can be
    // stored.
    try {
      // put (possibly zero-length) will

      insWills.setString(1, clientID);
      insWills.setString(2, willTopic);      
      insWills.setBytes(3, willMsg);
      insWills.setShort(4, (short) willQoS);
      insWills.setString(5, willRet ? "T" : "F");    
      val = insWills.executeUpdate();
    } catch (SQLException sqlEx) {
      dumpError("MQIsdpPutWill()", sqlEx);
    }
    // Reflects only the insert. The earlier delete's count is overwritten.
    return (val == 1);
  }

  /**
   * this call both gets and removes the will
   */
  public Publication MQIsdpRemoveWill(String clientID) {
    // Columns are read by position in WILLS order: CLIENTID, TOPIC, MSG, QOS, RETAIN. The row is
    // deleted afterwards even if reading it failed, so a will can be returned at most once.
    ResultSet res = query("SELECT * FROM " + myID + "_WILLS" + 
      " WHERE CLIENTID = '" + sqlText(clientID) + "'", stMQ);
    
    Publication gotPub = null;
  
    try {
      if (res != null) {
        if (res.next()) {
          String topic = res.getString(2);
          byte[] msg = res.getBytes(3);
          int QoS = res.getInt(4);
          boolean retain = res.getString(5).equals("T");

          gotPub = new Publication(clientID, topic, msg, QoS, retain);
          gotPub.enabled = true;
        }
        res.close();
      }
    } catch (SQLException sqlEx) {
      dumpError("MQIsdpRemoveWill(" + clientID + ")", sqlEx);
    } catch (Exception e) {
      log.error(1404L, new Object[]{"MQIsdpRemoveWill", clientID}, e);
      log.ffdc(e);
    }

    // dispose of will
    
    update("DELETE FROM " + myID + "_WILLS" + " WHERE CLIENTID = '" + sqlText(clientID) + "'", stMQ);

    return (gotPub);
  }
      
  /** 
   * Remember a QueuedPubrel 
   */      
  public boolean MQIsdpPutQueued(QueuedPubrel item) {
    // DUP is written as the quoted 'T'/'F' literal. The primary key (MSGID, CLIENTID) makes a
    // second insert of the same pubrel fail and return false.
    int val = 0;
    String  dup = item.dup ? TRUE : FALSE;

    val = update("INSERT INTO " + myID + "_QRELS VALUES" + "( " + 
          item.msgID + ", '" + sqlText(item.clientID) + "'" + ", " + dup + ")", stMQ);

    return (val == 1);
  }

  /**
   * Remove a QueuedPubrel 
   */
  public boolean MQIsdpRemoveQueued(QueuedPubrel item) {
    int val = 0;

    val = update("DELETE FROM " + myID + "_QRELS " + " WHERE CLIENTID = '" 
          + sqlText(item.clientID) + "'" + " AND MSGID = " + item.msgID, stMQ);
    
    return (val == 1);
  }

  /**
   * Get a vector of all QueuedPubrels for clientID
   */
  public Vector MQIsdpGetQueued(String clientID) {
    Vector items = new Vector();

    try {
      ResultSet res = query("SELECT MSGID,DUP FROM " + myID 
           + "_QRELS" + " WHERE CLIENTID = '" + sqlText(clientID) + "'", stMQ);

      while (res.next()) {
        QueuedPubrel qr = new QueuedPubrel(brokerProperties, clientID, res.getInt(1));

        qr.dup = res.getString(2).equals("T");
        items.addElement(qr);
      }
      res.close();
    } catch (SQLException sqlEx) {
      dumpError("MQIsdpGetQueued(" + clientID + ")", sqlEx);
    } catch (Exception e) {
      log.error(1404L, new Object[]{"MQIsdpGetQueued", clientID}, e);
      log.ffdc(e);
    }
    return (items);
  }

  /**
   * De-queue all queued pubrels for an entire client
   */
  public void MQIsdpRemoveQueued(String clientID) {
    update("DELETE FROM " + myID + "_QRELS" + " WHERE CLIENTID = '"
           + sqlText(clientID) + "'", stMQ);
  }

  /**
   * Set the dup flag in the given queued pubrel
   */
  public void MQIsdpSetQueuedDup(QueuedPubrel item) {
    update("UPDATE " + myID + "_QRELS SET DUP = " + TRUE + " WHERE CLIENTID = '"
          + sqlText(item.clientID) + "'" + " AND MSGID = " + item.msgID, stMQ);
  }

  // -------------------------------------------------------------------------
  // UTILITY METHODS
  // -------------------------------------------------------------------------

  /**
   * Perform a query on the database
   */
  private synchronized ResultSet query(String query, Statement st) {
    // Returns null on SQLException after logging it, so callers that go straight to next() depend
    // on the query having succeeded.
    try {
      ResultSet res = st.executeQuery(query);
      return(res);
    } catch (SQLException sqlEx) {
      dumpError("Performing query: [" + query + "]", sqlEx);
      return(null);
    }
  }

  /**
   * Perform an update on the database
   */
  private synchronized int update(String update, Statement st) {
    // Returns -1 on SQLException, so every check of the form "== 1" or ">= 0" also treats an error
    // as failure.
    try {
      int res = st.executeUpdate(update);
      return(res);
    } catch (SQLException sqlEx) {
      dumpError("Performing update: [" + update + "]", sqlEx);
      return(-1);
    }
  }

  /**
   * Escape a value for use inside a quoted SQL string literal
   */
  private String sqlText(String value) {
    // Doubles each single quote so the value can sit inside '...'. For example, a'b becomes a''b.
    // A null is returned as null, and string concatenation then writes it as the text null.
    if (value == null) {
      return null;
    }
    return value.replaceAll("'", "''");
  }

  /**
   * The upper 32 bits of the ID go into the HPUBID/HID column. For example, 0x0000000100000002
   * gives 1.
   */
  private int hi(long value) {
    return((int)(value >> 32));
  }
    
  /**
   * The int cast keeps only the low 32 bits, so the mask leaves the value as it is. For example,
   * 0x0000000100000002 gives 2, and 0x00000000FFFFFFFF gives -1, which join() turns back into
   * 4294967295.
   */
  private int lo(long value) {
    return((int)(value & 0xFFFFFFFFFFFFFFFFl));
  }

  /**
   * Callers append " AND ..." to this clause, so it must start with WHERE and must not end with a
   * separator.
   */
  private String queryID(long pubID) {
    return("WHERE HPUBID = " + hi(pubID) + " AND LPUBID = " + lo(pubID)); 
  }

  /**
   * Rebuilds a 64-bit ID from the HPUBID/LPUBID (or HID/LID) pair that hi() and lo() store. The
   * low half must be read as unsigned. For example, join(0, -1) gives 4294967295, not -1, so any
   * ID written through hi()/lo() comes back unchanged.
   */
  private long join(int hi, int lo) {
    // Shifting left and then unsigned-right by 32 clears the sign extension that the cast of a
    // negative int to long adds.
    long lo_val = ((long)lo << 32) >>> 32;
    long val = ((long)hi << 32) + lo_val;
    return(val);
  }

  /**
   * Logs the location, the driver-specific explanation of the SQLState, the vendor error code and
   * the message, then writes an FFDC record.
   */
  private void dumpError(String where, SQLException sqlEx) {
    log.error(1403L, 
        new Object[]{where, dbError.explain(sqlEx.getSQLState()), new Integer(sqlEx.getErrorCode()), sqlEx.getMessage()},
        sqlEx);
    log.ffdc(sqlEx);
  }
  
  // -------------------------------------------------------------------------
  // FOR DEBUG/EXAMINATION PURPOSES ONLY 
  // -------------------------------------------------------------------------

  /**
   * Dump the content of the persistence tables as an array of bytes.
   */
  public byte[] dump() {
    byte[] out = new byte[0];

    // Each table is read under the lock of its statement object, not the lock of this instance
    // that query() and update() use.
    synchronized (stPub) {
      out = StringUtils.concat(out, RDBDump.dump(myID + "_PUBS", stPub));
    }
    synchronized (stPub) {
      out = StringUtils.concat(out, RDBDump.dump(myID + "_CHUNKS", stPub));
    }
    synchronized (stPub) {
      out = StringUtils.concat(out, RDBDump.dump(myID + "_RECIPIENTS", stPub));
    }
    synchronized (stSub) {
      out = StringUtils.concat(out, RDBDump.dump(myID + "_SUBS", stSub));
    }
    synchronized (stTTI) {
      out = StringUtils.concat(out, RDBDump.dump(myID + "_MQTTINMAP", stTTI));
    }
    synchronized (stTTO) {
      out = StringUtils.concat(out, RDBDump.dump(myID + "_MQTTOUTMAP", stTTO));
    }
    synchronized (stMQ) {
      out = StringUtils.concat(out, RDBDump.dump(myID + "_QRELS", stMQ));
    }
    synchronized (stMQ) {
      out = StringUtils.concat(out, RDBDump.dump(myID + "_WILLS", stMQ));
    }
    return(out);
  }

  public byte[] dumpDisabledPubs() {
    String[] cols = { "PubID", "Origin", "Topic", "Msg", "QoS" };
    int[]    widths = { 8, 20, 25, 30, 5 };
    byte[] out = StringUtils.tableTop("Disabled Publications", cols, widths);

    try {
      // Lists only publications whose ENABLED column is 'F'.
      ResultSet res = query("SELECT HPUBID,LPUBID,CLIENTID,TOPIC,MSG," +
        "QOS FROM " + myID + "_PUBS " + "WHERE ENABLED = " + FALSE, stPub);

      while (res != null && res.next()) {
        long pubID = join(res.getInt(1), res.getInt(2));
        String clientID = res.getString(3);
        String topic = res.getString(4);
        byte[] msg = res.getBytes(5);          
        int qos = res.getInt(6);

        // The message bytes are decoded with the platform default charset for display only.
        cols = new String[] { "" + pubID, clientID, topic,
                            new String(msg), "" + qos };
        out = StringUtils.concat(out, StringUtils.tableRow(cols, widths));
      }
    } catch (SQLException sqlEx) {
    }
    // The table is always closed off, including after an SQLException, which leaves the rows read
    // so far.
    out = StringUtils.concat(out, StringUtils.tableEnd(widths));
    return(out);
  }

  /**
   * Clear the WMQTT persistence from the broker
   */
  public synchronized void clearWmqttPersistence() {
    // Clears only the MQTT mappings, queued pubrels and wills. Publications, recipients and
    // subscriptions are kept.
    update("DELETE FROM " + myID + "_MQTTINMAP", stTTI);
    update("DELETE FROM " + myID + "_MQTTOUTMAP", stTTO);
    update("DELETE FROM " + myID + "_QRELS", stMQ);
    update("DELETE FROM " + myID + "_WILLS", stMQ);
  }
}
