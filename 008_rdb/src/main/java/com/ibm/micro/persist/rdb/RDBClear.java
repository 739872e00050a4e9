/*
 * Drops the eight broker tables whose names join the prefix from getTablePrefix with fixed
 * suffixes, one DROP TABLE each; performTask, the hook overridden here, runs clearUp, and main
 * passes its arguments to handleTask.
 */
package com.ibm.micro.persist.rdb;

import java.sql.SQLException;

public class RDBClear extends RDBHousekeeping
{
	public static final String copyright = "Licensed Materials - Property of IBM. (C) Copyright IBM Corp. 2004, 2005. All Rights Reserved. IBM is a registered trademark of IBM Corp.";

	public static void main( String[] args)
	{
		RDBClear rdbClear = new RDBClear();
		rdbClear.handleTask(args);
	}

	protected void performTask()
	{
		clearUp();
	}

	private void clearUp()
	{
		String tableNamePrefix = getTablePrefix();
		drop(tableNamePrefix + "_PUBS");
		drop(tableNamePrefix + "_CHUNKS");
		drop(tableNamePrefix + "_RECIPIENTS");
		drop(tableNamePrefix + "_SUBS");
		drop(tableNamePrefix + "_QRELS");
		drop(tableNamePrefix + "_WILLS");
		drop(tableNamePrefix + "_MQTTINMAP");
		drop(tableNamePrefix + "_MQTTOUTMAP");
	}

	/**
	 * Each failure is caught and every chained SQLException is printed, so a missing table does
	 * not stop the later drops; the statement st is inherited.
	 */
	private void drop(String table)
	{
		try
		{
			st.executeUpdate("DROP TABLE " + table);
			System.out.println("Table: " + table + " deleted.");
		}
		catch(SQLException e)
		{
			SQLException sqlEx = e;
			while( sqlEx != null )
			{
				System.out.println("ERROR: Table " + table + " could not be deleted.  Please check to see that the table exists." +
					" (SQLERROR: " + sqlEx.getErrorCode() + ")" + " Message: " + sqlEx.getMessage());
				sqlEx = sqlEx.getNextException();
			}
		}
	}
}
