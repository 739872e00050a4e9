/*
 * Abstract MQTT end of a bridge connection. initialise reads per-connection properties (broker
 * address, client ID, clean start, keep-alive, optional will and birth-certificate publications)
 * and builds an MQTTProxyClient that calls back into this object. connect makes one attempt and
 * publishes the birth certificate once connected. When the link drops, connectionLost tells the
 * paired handler, retries under connLock with a random 10 to 20 second backoff until connected or
 * until disconnect or shutdown clears tryToConnect, then restores the pair and calls
 * startListening. subscribe and unsubscribe block on subControl until the matching acknowledgement
 * callback wakes them or 60 seconds pass.
 */
package com.ibm.micro.bridge.connection;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeProperties;
import com.ibm.micro.bridge.PairedConnectionHandler;
import com.ibm.mqtt.MqttAdvancedCallback;
import com.ibm.mqtt.MqttBrokerUnavailableException;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPersistenceException;

import java.util.Properties;

/**
 * The MQTTBridgeConnection class is an abstract class implementing
 * a generic MQTT Bridge Connection.
 *
 */
public abstract class MQTTBridgeConnection implements BridgeConnection, PairedConnectionHandler , MqttAdvancedCallback {
	    
    /**
     * Set through registerPairedConnectionHandler; connectionLost calls it without a null check,
     * so it must be registered before the client can lose its connection.
     */
    private PairedConnectionHandler pairedConnectionHandler = null;
    
    // Property names for values that can be used to define
    // connection settings.  The property labels are the suffixes
    // that must be concatenated to the connection names to for the 
    // full name of the property required.
    // Example : connectionproperty=myconnection.keepAlive 
    
    public static final String MQTT_QOS = "qos";
    public static final String MQTT_KEEPALIVE = "keepAlive";
	public static final String MQTT_CLEANSTART = "clean";
	public static final String MQTT_LOCALCONNECTION = "local";
	public static final String MQTT_BROKER = "broker";
	public static final String MQTT_RETAIN = "retain";
	public static final String MQTT_BIRTHCERT = "birthcert";
	
	// Prefix of the will publication settings
	public static final String MQTT_WILL = "will";
	
	// Suffixes of the will and birth certificate publication settings
	public static final String MQTT_AUTO_QOS = "qos";
	public static final String MQTT_AUTO_MESSAGE = "message";
	public static final String MQTT_AUTO_TOPIC = "topic";
	public static final String MQTT_AUTO_RETAIN = "retain";
	
	// Default MQTT qos property value
	public static final String MQTT_DEFAULT_QOS = "0";
	
	/**
	 * Cleared by disconnect and shutdown and read by the retry loop; always read and written while
	 * holding connLock.
	 */
	private boolean tryToConnect = false;
	/**
	 * Serialises the retry loop, disconnect and shutdown. The retry loop waits on this monitor
	 * during its backoff, which releases it so that disconnect can get in and stop the loop.
	 */
	private Object connLock = new Object();
	/**
	 * Pairs subscribe and unsubscribe with the subscribed and unsubscribed callbacks;
	 * subControlNotified is set by those callbacks and reset after each wait.
	 */
	private Object subControl = new Object();
	private boolean subControlNotified = false;
	
	// MQTT connection specific values
	private String brokerAddress;
	private String clientID;
	private boolean cleanStart;
	/**
	 * Parsed as an int and cast to short, so values outside the short range wrap; for example,
	 * 40000 becomes -25536.
	 */
	private short keepalive;
	/**
	 * When null, connectOnce connects without a will.
	 */
	protected AutoPublishSettings lwtSettings;
	protected AutoPublishSettings birthCertSettings;
	private String connectionName = null;
	
	/**
	 * The MQTT Client required for the connection
	 */
	private MQTTProxyClient mqttConnection = null;
		   
    /**
     * @return the MQTTClient 
     */
    protected MQTTProxyClient getMQTTClient() {

        return mqttConnection;
    }	
    

	/**
	 * Must run before connect; it builds the client but does not connect it.
	 */
	public void initialise(Properties connectionProperties) throws BridgeException {
		
		// The raw "name" property is passed as the connection name to every later lookup.
		this.connectionName = connectionProperties.getProperty("name");
		
		boolean useLocal = Boolean.valueOf(BridgeProperties.getProperty(connectionProperties, MQTT_LOCALCONNECTION , "false")).booleanValue();
		
		if (useLocal)
		{
	        // Get broker address
	        this.brokerAddress = new StringBuffer().append("local://").append(BridgeProperties.getProperty(connectionName, connectionProperties, MQTT_BROKER)).toString();
		}
		else
		{
	        // Get broker address
	        this.brokerAddress = new StringBuffer().append("tcp://").append(BridgeProperties.getProperty(connectionName, connectionProperties, MQTT_BROKER)).append(":").append(BridgeProperties.getProperty(connectionName, connectionProperties, "port")).toString();
		}
        // Get the Client ID
        this.clientID = BridgeProperties.getProperty(connectionName, connectionProperties, CONNECTION_ID);
        // A missing client ID fails initialise with message 2091.
        if (clientID == null) throw new BridgeException(2091L, new Object[] { CONNECTION_ID, clientID});

        // Clean Start
        this.cleanStart = (new Boolean(BridgeProperties.getProperty(connectionName, connectionProperties,  MQTT_CLEANSTART))).booleanValue();
        
        // Keep alive
        String keepAliveStr = BridgeProperties.getProperty(connectionName, connectionProperties, MQTT_KEEPALIVE);
        try
        {
            // For example, "60" gives 60. A missing value makes parseInt throw
            // NumberFormatException, as does a non-numeric one, and either fails initialise with
            // message 2092.
            this.keepalive = (short) Integer.parseInt(keepAliveStr);
        }
        catch (NumberFormatException e)
        {
            Object[] inserts = new Object[]{connectionName, MQTT_KEEPALIVE, keepAliveStr, e.toString()};
            throw new BridgeException(2092L, inserts);
        }
                
        // Broker will settings
        try
        {
            // A BridgeException here is swallowed and leaves the settings null, so a bad will or
            // birth-certificate setup does not stop initialise.
            this.lwtSettings = getBrokerWillSettings(connectionProperties);
        }
        catch (BridgeException e) { }
        
        // Broker birth certificate settings
        try 
        {
            this.birthCertSettings = getBrokerBirthCertSettings(connectionProperties);
        }
        catch (BridgeException e) { }
        
        
   	   	try {
   			// Registering this object as the advanced handler routes the client's callbacks
   			// (connectionLost, published, subscribed, unsubscribed) to the methods below.
   			this.mqttConnection = new MQTTProxyClient(brokerAddress);
   			mqttConnection.registerAdvancedHandler(this);
   		} catch (MqttException e) {
   			
   			// Failure to create the client is reported as message 2040 with the client ID.
   			throw new BridgeException(2040L, new Object[] {clientID, e.toString()});
   		}	
    }
 
	/**
	 * Looks up the keys "will.topic", "will.message", "will.qos" and "will.retain" under the
	 * connection name.
	 */
	public AutoPublishSettings getBrokerWillSettings(Properties inputProps) throws BridgeException {
    	
    	return getAutoPublishSettings(connectionName,MQTT_WILL + "." + MQTT_AUTO_TOPIC, MQTT_WILL + "." + MQTT_AUTO_MESSAGE, MQTT_WILL + "." + MQTT_AUTO_QOS, MQTT_WILL + "." + MQTT_AUTO_RETAIN, inputProps);
    }
	
    public AutoPublishSettings getBrokerBirthCertSettings(Properties inputProps) throws BridgeException {
    	
    	// Passing a null QoS key skips the QoS lookup, so the birth certificate is always
    	// published at QoS 0.
    	return getAutoPublishSettings(connectionName,MQTT_BIRTHCERT + "." + MQTT_AUTO_TOPIC, MQTT_BIRTHCERT + "." + MQTT_AUTO_MESSAGE, null, MQTT_BIRTHCERT + "." + MQTT_AUTO_RETAIN, inputProps);
    }
    
    /**
     * Always returns a new settings object. Topic and message are passed on as getProperty returns
     * them, and retain is true only for "true". An unparsable QoS is only logged as warning 2092
     * and left at 0, unlike keep-alive, where the same failure aborts initialise.
     */
    private static  AutoPublishSettings getAutoPublishSettings(String connName, String topicKey, String msgKey, String qosKey, String retainKey ,Properties inputProps) throws BridgeException { 
    
    	    AutoPublishSettings autoPublishSettings = null;
    	    
            String topic = BridgeProperties.getProperty(connName, inputProps, topicKey);
            String message = BridgeProperties.getProperty(connName, inputProps, msgKey);
            String retainStr = BridgeProperties.getProperty(connName, inputProps, retainKey);
            boolean retain = (new Boolean(retainStr)).booleanValue();
            int qos = 0;
                
            // Optional-ish
            if (qosKey != null)
            {
                try
                {
                    String qosStr = BridgeProperties.getProperty(connName, inputProps, qosKey);
                    qos = Integer.parseInt(qosStr);
                }
                catch (NumberFormatException nfe)
                {
                    Object[] inserts = new Object[]{connName, qosKey, BridgeProperties.getProperty(connName, inputProps, qosKey), nfe.toString()};
                    Bridge.getBridge().getLog().warning(2092L, inserts);
                }
            }
            
        autoPublishSettings = new AutoPublishSettings(topic, message, qos, retain);
    	return autoPublishSettings;
	}
    
	/**
	 * Get MQTT details
	 * @return String the MQTT client ID
	 */
	public String getClientID() {
		
		return this.clientID;
	}
		
	protected String getConnectionName() {
		
		return this.connectionName;
	}
	
	public void connect() throws BridgeException 
	{
        // Connect once only
        connectOnce();
	}
 
	/**
	 * Unavailable-broker and other MQTT failures both become message 2041 with the client ID and
	 * broker address. A birth-certificate failure is only logged as 2202, so the connect itself
	 * still succeeds.
	 */
	private void connectOnce() throws BridgeException {
		
		// Connect
        try
        {
        	if (lwtSettings == null)
            	mqttConnection.connect(clientID, cleanStart, keepalive);
        	else {
  		
                // Connect with the Will settings
            	mqttConnection.connect(clientID, cleanStart, keepalive, lwtSettings.getTopic(), lwtSettings.getQos(), lwtSettings.getMessage(), lwtSettings.getRetain());
            }
        }
        catch (MqttBrokerUnavailableException mqbue)
        {
            // MQTT mqbue details
            Object[] inserts = new Object[] { clientID, this.brokerAddress, mqbue.toString() };
            BridgeException be = new BridgeException(2041L, inserts);
            throw be;
        }
        catch (MqttException mqe)
        {
        	Throwable cause = mqe.getCause();
        	// With no underlying cause, the MqttException itself is reported.
        	if (cause == null) cause = mqe;
            // MQTT mqe details
            Object[] inserts = new Object[] { clientID, this.brokerAddress, cause.toString() };
            BridgeException be = new BridgeException(2041L, inserts);
            // When the cause has no message, its toString() is just the class name, so the cause
            // is chained to keep its stack trace with the error.
            if (cause.getMessage() == null) be.initCause(cause);
            throw be;
        }
        
        // Successful ?  
        if (mqttConnection.isConnected()) {
        	
            // Connected message
        	Object[] connectedInserts = new Object[] { this.brokerAddress, clientID, lwtSettings };
            Bridge.getBridge().getLog().info(2042L, connectedInserts);
            
            // Send birth certificate
            if (birthCertSettings != null)
            {
                try
                {
                    publishBirthCertificate();
                }
                catch (MqttException me)
                {
                    Bridge.getBridge().getLog().error(2202L, new Object[] {me.toString()});
                }
            }
        }

	}

	/**
	 * Blocks the calling thread. disconnect does not notify connLock, so the loop only sees the
	 * cleared tryToConnect flag after the current backoff wait ends.
	 */
	private void retryConnectUntilDisconnected()
	{
		// Starting at 0 means the first failure is always logged. After that, at most one failure
		// is logged per five minutes: a failure at time t logs, and the next one logged comes
		// after t + 300000 ms.
		long nextErrorLog = 0;
		synchronized (this.connLock)
		{
			this.tryToConnect = true;
			while (!mqttConnection.isConnected() && tryToConnect)
			{
				try
				{
					connectOnce();
				}
				catch (BridgeException be) {
					
		        	if(System.currentTimeMillis() > nextErrorLog)
		        	{
		        		nextErrorLog = System.currentTimeMillis() + (5 * 60 * 1000); // Every 5 minutes
		                if (be.getCause() == null) 
		                	Bridge.getBridge().getLog().error(be.getMsgId(),be.getInserts());
		                else
		                	Bridge.getBridge().getLog().error(be.getMsgId(), be.getInserts(), be.getCause());	
		        	}
		        	try
		        	{
		        	 	// The backoff is 10000 ms plus a random 0 to 9999 ms, so each wait lasts
		        	 	// between 10 and just under 20 seconds.
		        	 	int backoff = 10000+(int) (Math.random() * 10000);
		        	 	// wait releases connLock, which lets disconnect or shutdown clear
		        	 	// tryToConnect meanwhile; an interrupt only cuts this wait short.
		        	 	this.connLock.wait(backoff);
		        	}
		        	catch (InterruptedException ie) {}
				}
			}
		}
	}

	/**
	 * Clearing the flag first stops any retry loop from reconnecting after this disconnect. A
	 * persistence failure is wrapped as 2051 with the cause attached.
	 */
	public void disconnect() throws BridgeException {
		
		synchronized (this.connLock)
		{
			this.tryToConnect = false;
			try
			{
				mqttConnection.disconnect();
			}
			catch (MqttPersistenceException mqpe)
			{
				// MQTT error disconnecting
				BridgeException be = new BridgeException(2051L, new Object[] {getClientID(), mqttConnection.getConnection(), mqpe.toString()});
				be.initCause(mqpe);
				throw be;
			}
		}
	}
	
    /**
     * The nested disconnect re-enters connLock, which Java allows for the thread that already owns
     * the monitor; terminate runs whether or not the client was connected.
     */
    public void shutdown() throws BridgeException {

    	synchronized (this.connLock)
    	{    	
            // Disconnect from MQTT
            this.tryToConnect = false;
            if (mqttConnection.isConnected())
            {
            	// If connected, call disconnect
               	disconnect();
            }
            // Terminate client
        	mqttConnection.terminate();
    	}
    }
    
    public void registerPairedConnectionHandler(PairedConnectionHandler connectionHandler) {
		
        this.pairedConnectionHandler = connectionHandler;
	}
    
    
    /**
     * String.getBytes() encodes the message with the platform's default charset.
     */
    private void publishBirthCertificate() throws MqttException 
    {
        
        // Send 
        mqttConnection.publish(birthCertSettings.getTopic(),
        		birthCertSettings.getMessage().getBytes(),
        		birthCertSettings.getQos(),
                       		birthCertSettings.getRetain());

        Bridge.getBridge().getLog().info(2043L, new Object[] {brokerAddress, birthCertSettings });
    }
    
	
    /**
     * Called by the paired connection when its side drops. Disconnecting here also stops any retry
     * loop on this side; failures are logged rather than thrown.
     */
    public void notifyConnectionLost() {
		
		Bridge.getTrace().traceOneArg((byte) 1, this, (short) 203, getClientID());
		
        try {
            // Disconnect paired connections
            disconnect();

        }
        catch (BridgeException be) {
        	
            Bridge.getBridge().getLog().error(be.getMsgId(), be.getInserts(), be.getCause());
        }
	}
    
	/**
	 * Blocks until this side reconnects or is disconnected. startListening is called in either
	 * case.
	 */
	public void notifyConnectionRestored() {
		
		Bridge.getTrace().traceOneArg((byte) 1, this, (short) 204, getClientID());
		
		retryConnectUntilDisconnected();
		startListening();
	}
	
	public void startListening(){}
	public void stopListening(){}

	
	/**
	 * Returns at once without subscribing when not connected. Otherwise it returns when the
	 * acknowledgement arrives or after 60 seconds, even if no acknowledgement came.
	 */
	protected void subscribe(String[] topic, int[] qos) throws MqttException {
	
		synchronized (this.subControl)
		{
			if (this.mqttConnection.isConnected())
			{
				// The request is sent while holding subControl, and the subscribed callback needs
				// that monitor, so its notify cannot happen before this thread starts waiting.
				this.mqttConnection.subscribe(topic, qos);
				try 
				{
					this.subControl.wait(60000);
				} catch (InterruptedException ie){}
			}
			this.subControlNotified = false;
		}
	}
	
	/**
	 * Same blocking pattern as subscribe: at most 60 seconds, released by the unsubscribed
	 * callback.
	 */
	protected void unsubscribe(String[] topic) throws MqttException {
	
		synchronized (this.subControl)
		{
			if (this.mqttConnection.isConnected())
			{
				this.mqttConnection.unsubscribe(topic);
				try 
				{
					this.subControl.wait(60000);
				} catch (InterruptedException ie){}
			}
			this.subControlNotified = false;
		}
	}
	
	/**
	 * Callback for an arriving publication; does nothing here
	 * @param thisTopicName
	 * @param thisPayload
	 * @param QoS
	 * @param retained
	 * @throws Exception
	 */
    public void publishArrived(String thisTopicName,byte[] thisPayload, int QoS, boolean retained) throws Exception {

    	// do nothing
    }

    /**
     * Order matters. The pair is told first, then this side reconnects, which blocks until
     * connected or disconnected, and only then is the pair restored and listening restarted. Trace
     * codes 200, 201 and 202 mark the loss, the successful restore and the failed restore.
     */
    public void connectionLost() {
		
        Bridge.getTrace().traceOneArg((byte) 1, this, (short) 200, getClientID());

        this.pairedConnectionHandler.notifyConnectionLost();	
        
        this.retryConnectUntilDisconnected();

        // Restart the paired connection
		try {
			
			// If the paired side cannot come back, the error is logged and this side is
			// disconnected too, so neither side is left half-running.
			this.pairedConnectionHandler.notifyConnectionRestored();
			// Start listening again
			this.startListening();
			
            Bridge.getTrace().traceOneArg((byte) 1, this, (short) 201, getClientID());
		}
		catch (BridgeException be) {

			Bridge.getTrace().traceOneArg((byte) 1, this, (short) 202, getClientID());

			Bridge.getBridge().getLog().error(be.getMsgId(), be.getInserts(),be.getCause());

			try {
				
				this.disconnect();
				
			} catch (BridgeException e) {

				Bridge.getBridge().getLog().error(e.getMsgId(), e.getInserts(),e.getCause());
			}
		}
		
		
	}

	/**
	 * Publication acknowledgements need no action here.
	 */
	public void published(int msgId) {
		
	}
	/**
	 * msgId is not checked, so any subscribe acknowledgement wakes whichever thread is waiting on
	 * subControl.
	 */
	public void subscribed(int msgId, byte[] qos) {
		synchronized (this.subControl)
		{
			this.subControlNotified = true;
			this.subControl.notify();
		}
	}
	
	/**
	 * Works like subscribed, releasing a thread blocked in unsubscribe.
	 */
	public void unsubscribed(int msgId) {
		synchronized (this.subControl)
		{
			this.subControlNotified = true;
			this.subControl.notify();
		}
	}

}
