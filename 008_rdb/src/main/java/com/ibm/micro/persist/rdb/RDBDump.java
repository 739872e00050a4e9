package com.ibm.micro.persist.rdb;

import com.ibm.micro.utils.StringUtils;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Dump the contents of the broker tables to stdout
 */
public class RDBDump extends RDBHousekeeping {
	
	public static final String copyright = "Licensed Materials - Property of IBM. (C) Copyright IBM Corp. 2004, 2005. All Rights Reserved. IBM is a registered trademark of IBM Corp.";

	/**
	 * Runs the dump task
	 * 
	 * @param args A <code>String[]</code> argument
	 */
	public static void main(String[] args) {
		RDBDump rdbDump = new RDBDump();
		rdbDump.handleTask(args);
	}

	/**
	 * Dump all data from all tables
	 * @see #dumpAll()
	 */
	protected void performTask() {
		dumpAll();
	}

	/**
	 * Select table set and dump to stdout
	 * @see #dump(String, Statement)
	 */
	public void dumpAll() {
		// The loop runs once since tableSets has one entry; the table names do not depend on c.
		String tableNamePrefix = getTablePrefix();
		String tableSets[] =
			{ "MAIN" };
		for (int c = 0; c < tableSets.length; c++) {
			System.out.println(new String(dump(tableNamePrefix + "_PUBS", st)));
			System.out.println(new String(dump(tableNamePrefix + "_CHUNKS", st)));
			System.out.println(new String(dump(tableNamePrefix + "_RECIPIENTS", st)));
			System.out.println(new String(dump(tableNamePrefix + "_SUBS", st)));
			System.out.println(new String(dump(tableNamePrefix + "_QRELS", st)));
			System.out.println(new String(dump(tableNamePrefix + "_WILLS", st)));
			System.out.println(new String(dump(tableNamePrefix + "_MQTTINMAP", st)));
			System.out.println(new String(dump(tableNamePrefix + "_MQTTOUTMAP", st)));
		}
	}

	/**
	 * Dump the contents of a table as a formatted text table
	 * @return the formatted table bytes, or what was built so far on an SQL error
	 * @param table A <code>String</code> containing table
	 * @param st A <code>Statement</code> containing st
	 */
	public static byte[] dump(String table, Statement st) {
		byte[] out = new byte[0];
		try {
			// Obtain query
			ResultSet res = st.executeQuery("SELECT * FROM " + table);

			ResultSetMetaData rmd = res.getMetaData();
			// cols first holds column names for the header, then is overwritten with each row's
			// values.
			String[] cols = new String[rmd.getColumnCount()];
			int[] widths = new int[rmd.getColumnCount()];

			for (int c = 1; c <= rmd.getColumnCount(); c++) {
				cols[c - 1] = rmd.getColumnName(c);
				widths[c - 1] = rmd.getColumnDisplaySize(c);
			}

			out = StringUtils.concat(out, StringUtils.tableTop(table, cols, widths));

			while (res.next() == true) {
				for (int c = 1; c <= rmd.getColumnCount(); c++) {
					Object o = res.getObject(c);
					if (o == null) {
						cols[c - 1] = "<null>";
					} else if (o instanceof Blob) {
						try {
							// Blob positions start at 1; only the first 50 bytes are shown, and
							// any read failure shows "<null>".
							cols[c - 1] = new String(((Blob) o).getBytes(1, 50));
						} catch (Exception e) {
							cols[c - 1] = "<null>";
						}
					} else if (o.getClass().equals(byte[].class)) {
						// Decoded with the platform default charset.
						cols[c - 1] = new String((byte[]) o);
					} else {
						cols[c - 1] = o.toString();
					}
				}
				out = StringUtils.concat(out, StringUtils.tableRow(cols, widths));
			}
			out = StringUtils.concat(out, StringUtils.tableEnd(widths));
			return out;
		} catch (SQLException e) {
			SQLException sqlEx = e;
			while (sqlEx != null) {
				System.out.println("ERROR: (SELECT * FROM " + table + "): "
						+ " Please check to see that the table exists." + " (SQLERROR: "
						+ sqlEx.getErrorCode() + ")" + " Message: " + sqlEx.getMessage());
				sqlEx = sqlEx.getNextException();
			}
		}
		return out;
	}
}
