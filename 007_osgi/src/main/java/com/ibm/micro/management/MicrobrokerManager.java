package com.ibm.micro.management;

/**
 * Creates, deletes, starts and stops the broker. The broker management bundle
 * registers its implementation as an OSGi service under this name.
 */
public interface MicrobrokerManager {

	/**
	 * Creates the broker's folder <code>&lt;dataDirectory&gt;/&lt;name&gt;</code> with its
	 * configuration file.
	 */
	public void createBroker(String name, String persistenceInterface, String dataDirectory, boolean autostart) throws ManagementException;

	/**
	 * Deletes the broker, keeping its folder under another name.
	 */
	public void deleteBroker(String name) throws ManagementException;

	public void startBroker(String name) throws ManagementException;

	public void stopBroker(String name) throws ManagementException;

	/**
	 * @return true when the current broker's configuration file exists
	 */
	public boolean isBrokerCreated();

	/**
	 * @return true while the broker runs
	 */
	public boolean isBrokerRunning();

	/**
	 * Sets whether the broker starts whenever its configuration is delivered.
	 */
	public void setAutomaticStart(boolean autostart) throws ManagementException;
}
