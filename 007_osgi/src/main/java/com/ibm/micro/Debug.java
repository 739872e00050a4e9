package com.ibm.micro;

/**
 * Debugging switches of the broker.
 */
public class Debug {

	/** When set, notable settings such as the database driver in use are logged. */
	public static boolean NOTICE = false;
}
