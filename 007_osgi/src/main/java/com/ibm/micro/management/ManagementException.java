package com.ibm.micro.management;

/**
 * Thrown by the broker manager when a management operation has failed.
 */
public class ManagementException extends Exception {

	/**
	 * Set by the int constructor only; 0 otherwise.
	 */
	private int errorCode;

	public static int BROKER_START_ERROR = 0;
	public static int BROKER_ALREADY_EXISTS = 1;
	public static int BROKER_DOES_NOT_EXIST = 2;
	public static int BROKER_INSTANCE_IS_RUNNING = 4;
	public static int CONFIG_DIR_RENAMING_ERR = 5;
	public static int CONFIG_DIR_CREATION_ERR = 6;
	public static int IO_EXCEPTION = 8;
	public static int CONFIG_ADMIN_SVC_UNAVAILABLE = 9;
	public static int MB_DB_PLUGIN_UNAVAILABLE = 10;
	public static int BROKER_INSTANCE_IS_NOT_RUNNING = 11;

	public ManagementException(int errorCode) {
		super("Broker management error " + errorCode);
		this.errorCode = errorCode;
	}

	public ManagementException(String s) {
		super(s);
	}

	/**
	 * @return one of the codes above
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
