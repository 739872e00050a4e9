package com.ibm.db2j.jdbc;

/**
 * Stand-in for the Cloudscape JDBC driver (outside code), handing on to Apache
 * Derby embedded: loading this class boots Derby's embedded driver, so the
 * jdbc:derby: URL of the broker's configuration can be opened.
 */
public class DB2jDriver extends org.apache.derby.jdbc.EmbeddedDriver {
}
