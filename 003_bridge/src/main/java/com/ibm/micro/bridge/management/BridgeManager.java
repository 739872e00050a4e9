package com.ibm.micro.bridge.management;

/**
 * Operations are keyed by bridge name, and the bridge's files live under a directory of that name
 * inside the data directory.
 */
public interface BridgeManager {

	/**
	 * Manager loads this ResourceBundle at startup to build its ComponentLog, so every message
	 * number logged by the manager must exist in it.
	 */
	public static final String MGR_MSG_CAT_NAME = "com.ibm.micro.bridge.management.mgrmsgs";
   /**
    * Manager uses ENABLE_AUTOSTART when no valid -autostart option is given, and with it a newly
    * created bridge is also started at once.
    */
   public static final boolean ENABLE_AUTOSTART = true;
   public static final boolean DISABLE_AUTOSTART = false;
	
	/**
	* Interface method to create a bridge.  This
	* doesnt start the bridge.  The popular use of the <code>createBridge()</code>
	* method is to create and start the Message Bridge by calling following two methods :
	* <pre><code>
	*  bridgeMgr = BridgeManagerProvider.getInstance();
	*  bridgeMgr.createBridge("MB_Name", dataDir, BridgeManager.ENABLE_AUTOSTART);
	*  bridgeMgr.startBridge("MB_Name");
	* </code></pre>
	*
	* @param name The name of the Message Bridge to be created
	* @param datadir The name of the directory where Message Bridge can store its files
	* @param autostart Indicates whether this bridge will start automatically after system is restarted
	* @exception BridgeManagementException thrown if any error occurs.
	*/
	public void createBridge (String name,String datadir, boolean autostart) throws BridgeManagementException;

	/**
	* Interface method to delete a Message Bridge
	*
	* @param name The name of the Message Bridge to be deleted
	* @exception BridgeManagementException thrown if any error occurs.
	*/
	public void deleteBridge (String name) throws BridgeManagementException;

	/**
	* Interface method to start a Message Bridge
	*
	* @param name The name of the Message Bridge to be started
	* @exception BridgeManagementException thrown if any error occurs.
	*/
	public void startBridge (String name) throws BridgeManagementException;

	/**
	* Interface method to stop a Message Bridge
	*
	* @param name The name of the Message Bridge to be stopped
	* @exception BridgeManagementException thrown if any error occurs.
	     */
	public void stopBridge (String name) throws BridgeManagementException;
	/**
	* Interface method to know whether the bridge is already created or not
	*
	* @param name The name of the message bridge instance that needs to be checked.
	*/
	public boolean isBridgeCreated (String name);

	/**
	* Interface method to set whether Message Bridge will automatically start, or not, when the operating system
	* is started.
	*
	* @param autostart New value of autostart flag
	* @exception BridgeManagementException thrown if any error occurs.
	*/
	public void setAutomaticStart (boolean autostart) throws BridgeManagementException;

  }
