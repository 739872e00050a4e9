/*
 * Supplies X0Y32 as the duplicate-object code and its sole entry for explain.
 */
package com.ibm.micro.persist.rdb;

public class CloudscapeError extends RDBError
{
	public CloudscapeError()
	{
		super();
	}
	
	public String getDupObjCode(){ return "X0Y32";}
	protected void setupErrors()
	{
		errors.put( getDupObjCode(), "Named object already exists");
	}

}
