/*
 * Defines the checked exception thrown by the bridge manager operations. It carries an integer
 * code, taken from the static constants below, that identifies which check or step failed.
 */
package com.ibm.micro.bridge.management;

// This exception class will be thrown by the bridge manager 
// interface when any bridge management operation has failed.
public class BridgeManagementException extends Exception {

	private int 	errorCode;

	public static int 	BRIDGE_START_ERROR						= 0;
	public static int 	BRIDGE_ALREADY_EXISTS					= 1;
	public static int 	BRIDGE_DOES_NOT_EXISTS					= 2;
	public static int 	BRIDGE_INSTANCE_ALREADY_EXISTS		= 3;
	public static int 	BRIDGE_INSTANCE_IS_RUNNING				= 4;
	public static int 	CONFIG_DIR_RENAMING_ERR					= 5;
	public static int 	CONFIG_DIR_CREATION_ERR					= 6;
	public static int 	FILE_NOT_FOUND_ERR						= 7;
	public static int 	IO_EXCEPTION								= 8;
	public static int 	CONFIG_ADMIN_SVC_UNAVAILABLE		= 9;
	public static int 	MB_DB_PLUGIN_UNAVAILABLE				= 10;
	public static int 	BRIDGE_INSTANCE_IS_NOT_RUNNING	= 11;

	public static int 	CONFIG_DIR_ALREADY_EXISTS				= 12;
	
	public BridgeManagementException(){} 
	/**
	 * Only this constructor sets errorCode. The other two leave it at 0, which is the same value
	 * as BRIDGE_START_ERROR.
	 */
	public BridgeManagementException(int bme_ec){
		this.errorCode = bme_ec;
	}   
	public BridgeManagementException(String s) {
		super(s);
	}
}
