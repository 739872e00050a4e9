package com.ibm.db2e.jdbc;

/**
 * Stand-in for the DB2 Everyplace JDBC driver (outside code), handing on to
 * Apache Derby embedded: loading this class boots Derby's embedded driver, so
 * the jdbc:derby: URL of the broker's configuration can be opened.
 */
public class DB2eDriver extends org.apache.derby.jdbc.EmbeddedDriver {
}
