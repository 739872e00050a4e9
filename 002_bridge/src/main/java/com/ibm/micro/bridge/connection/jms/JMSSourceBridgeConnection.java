package com.ibm.micro.bridge.connection.jms;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.BridgeProperties;
import com.ibm.micro.bridge.MessageArrivedHandler;
import com.ibm.micro.bridge.PairedConnectionHandler;
import com.ibm.micro.bridge.connection.SourceBridgeConnection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Reads messages from a JMS queue and hands them to the bridge. Each message stays uncommitted on
 * the listener's session until commitGet, putMessageToSyncQueueAndCommit or rollbackToSourceQueue
 * finishes it. At most one queue resource is accepted per connection.
 */
public class JMSSourceBridgeConnection extends JMSBridgeConnection implements SourceBridgeConnection {

	/**
	 * <p>String constant for storing the resource index in the property bundle associated with
	 * a resource</p>
	 */
	private static final String RESOURCE_INDEX = "resource.index";
	
	/**
	 * <p>The JMS queue listeners</p>
	 * 
	 */
	private Hashtable listenerTable = null;
	
	/**
	 * <p>A callback used to notify the core bridge when a message has been read from the JMS queue</p>
	 * 
	 */
	private MessageArrivedHandler messageArrivedHandler = null;
	
	/**
	 * <p>A callback to the core bridge which is used to notify it when the connection is lost and 
	 * restored.</p>
	 * 
	 */
	private PairedConnectionHandler connectionStatusListener = null;
	
	/**
	 * <p>The properties which the bridge applies to each of the resources on this connection</p>
	 * 
	 */
	private ArrayList resourcePropertiesList = null;
	
	/**
	 * <p>The hashtable containing the properties of each of the resources.</p>
	 * 
	 * <p>The table is keyed on the name of a resource and stores the resource ID and 
	 * the properties which the bridge applies to each of the producers on 
	 * this connection.  Each JMS Queue has a resource.index property stored with the properties 
	 * bundle to allow the JMS Source Bridge Connection to make the correlation 
	 * to any configuration properties</p>
	 * 
	 */
	private Hashtable resourcePropertiesTable = null;
	
	/**
	 * topicProperty is the JMS message property that holds the
	 * destination MQTT topic
	 */
	private String topicProperty = null;
	
	/**
	 * The index of a route as specified in the configuration.
	 */
	private int routeIndex=0;
	
	/**
	 * <p>The resource property holding the JMS selector applied to a queue listener</p>
	 * 
	 */
	private static final String PROPERTY_JMS_SELECTOR = "jmsSelector";
	
	/**
	 * <p>The default QOS for MQTT messages</p>
	 * 
	 */
	private static final int DEFAULT_QOS = 2;
	

	/**
	 * <p>Creates a new instance of a JMSSourceBridgeConnection object</p>
	 * 
	 */
	public JMSSourceBridgeConnection ()
	{
		resourcePropertiesTable = new Hashtable();
	}

	/**
	 * routeIndex is a route's index as specified in the configuration 
	 * @param index
	 */
	public void setRouteIndex(int index) {
		routeIndex=index;
	}
	
	/**
	 * <p>Initialise the JMS Source Bridge Connection with details of where to put 
	 * the messages that it retrieves from a JMS queue.</p>
	 * 
	 * @param msgHandler the module listening for messages that have arrived from a JMS queue
	 * 
	 */
	public void registerMessageArrivedHandler(MessageArrivedHandler msgHandler)
	{
		messageArrivedHandler = msgHandler;
	}

	
	/**
	 * <p>Initialise the JMS Source Bridge Connection with the configuration information</p>
	 * 
	 * @param connectionProperties The global properties which apply to the connection to a JMS messaging system
	 * @throws BridgeException Thrown if there is an error setting the properties up
	 * 
	 */
	public void initialise(Properties connectionProperties) throws BridgeException
	{
		
		super.initialise(connectionProperties);
		topicProperty = BridgeProperties.getProperty(connectionProperties, "topicProperty", null); 
	}
	
	
	/**
	 * <p>Sets the properties of the resources that this connection handles</p> The arraylist contains a list of properties
	 * for each queue specified in the configuration.
	 * @param resourcePropertiesList the configurations properties for each queue
	 */
	public void setSourceResourceProperties(ArrayList resourcePropertiesList) throws BridgeException 
	{
		this.resourcePropertiesList = resourcePropertiesList;
		// More than one resource is rejected with 3404, but the list is stored first. An empty
		// list leaves the table empty, so startListening then creates no listener.
		if (resourcePropertiesList.size()> 1)
		{
			throw new BridgeException(3404L);
		}
		
		// For each of the producers, copy the properties to a properties table
		for (int i=0; i<this.resourcePropertiesList.size(); i++)
		{
			Properties propertiesForThisResource = (Properties) resourcePropertiesList.get(i);

			// Store the resource ID that the properties are related to so that we can map correctly 
			// to a queue listener connection once we've found it.
			propertiesForThisResource.put(RESOURCE_INDEX, String.valueOf(i));
			// The resource name keys the table and is the queue name used by startListening. A
			// repeated name would replace the earlier entry.
			String resourceName = BridgeProperties.getProperty(this.getConnectionName(), 
					propertiesForThisResource, 
					"name");						

			resourcePropertiesTable.put(resourceName, propertiesForThisResource);
		}
	}
	
	
	/**
	 * <p>Starts listening for messages on the resources</p>
	 * 
	 * @throws BridgeException If there is a problem starting listening on a resource
	 * 
	 */
	public void startListening() throws BridgeException
	{			
		
		// Create listener table
		listenerTable = new Hashtable();
		
		// For each of the queues in the set, set up a listener		
		Enumeration sourceQueuesEnum = resourcePropertiesTable.keys();
		while (sourceQueuesEnum.hasMoreElements())
		{
			String queueName = (String) sourceQueuesEnum.nextElement();
			
			try { 
			
			// Get the properties from the table of properties objects representing the 
			// resource to be added
			Properties queueProperties = (Properties) resourcePropertiesTable.get(queueName);
			// A copy is used so that removing the index does not strip it from the stored
			// properties, which a later startListening needs again.
			Properties queuePropertiesCopy = (Properties) queueProperties.clone();
			int index = Integer.parseInt((String) queueProperties.get(RESOURCE_INDEX));
			queuePropertiesCopy.remove(RESOURCE_INDEX);
			
			String jmsSelector = BridgeProperties.getProperty(queuePropertiesCopy, PROPERTY_JMS_SELECTOR, null);
			// A non-numeric qos raises NumberFormatException, which the catch below reports as
			// 3400 for this queue.
			int qos = Integer.parseInt(BridgeProperties.getProperty(queuePropertiesCopy, "qos", String.valueOf(DEFAULT_QOS)));

			// Create a JMS queue listener ready to listen for messsages on this queue
			// The resource index uniquely identifies the queue we are interested in
				createListener(queueName, qos, jmsSelector, index);
												
			} catch (Exception e)
			{
				// Any failure, including a bad index or qos, ends startListening. Listeners
				// created before it stay in listenerTable.
				BridgeException be = new BridgeException(3400L, new Object[] {queueName});
				be.initCause(e);
				
				throw be;
			}
		}
		
		return;
	}
	
	public void stopListening() throws BridgeException
	{
		if (listenerTable != null)
		{
			// Going to disconnect from MQ so disconnect each listener
			Enumeration listeners = listenerTable.elements();
			while (listeners.hasMoreElements())
			{
				JMSBridgeMessageListener listener = (JMSBridgeMessageListener) listeners.nextElement();
				
				try {
					listener.stopListening();
				} catch (JMSException e)
				{
					BridgeException be = new BridgeException(3401L, new Object[] {listener.getQueueName()});
					be.initCause(e);
					throw be;
				}			
			}
		}
		
		// The table is reset only after every listener has stopped. A failure above throws first
		// and leaves it set.
		listenerTable = null;
	}


	/**
	 * Called by a listener for each message it reads. A queue with no stored properties gets an
	 * empty set rather than null.
	 */
	public void messageArrived(String queueName, Message jmsMessage) throws BridgeException
	{
		// Trace the arrival of the message
		Bridge.getTrace().traceOneArg((byte) 1, this, (short) 1310, queueName);
		Properties producerProperties = (Properties) resourcePropertiesTable.get(queueName);
		if (producerProperties == null) producerProperties = new Properties();
		
		byte[] messageBytes = null;
		
		try {	
			String jmsType = jmsMessage.getJMSType();
			if (jmsMessage instanceof TextMessage)
			{
				// Encoded with the platform default charset. The target side decodes jmsText
				// bodies with new String(byte[]), which uses the same default, so both ends must
				// share it.
				messageBytes = ((TextMessage)jmsMessage).getText().getBytes(); 	
				// The JMS type is replaced with a marker. JMSTargetBridgeConnection sends
				// "jmsText" as a TextMessage and anything else as a BytesMessage.
				jmsType="jmsText";
			}
			else if (jmsMessage instanceof BytesMessage)
			{
				// Create array of bytes of the correct length
				messageBytes = new byte[(int)((BytesMessage)jmsMessage).getBodyLength()];
				((BytesMessage)jmsMessage).readBytes(messageBytes);
				jmsType="jmsBytes";
	 		}
			else
			{
				// Thrown inside the try, so the caller sees it as the cause of a 3403, not as a
				// bare 3402.
				BridgeException be = new BridgeException(3402L, new Object[] {name,jmsType});
				throw be;
			}
			
			// Pass the message back to the bridge to be distributed
			// Only pass the message back if there is a registered listener 
			if (messageArrivedHandler != null)
			{
				JMSBridgeMessage jmsBridgeMsg = new JMSBridgeMessage(queueName, messageBytes, jmsType, producerProperties);
				BridgeMessageImp bridgeMessage = jmsBridgeMsg.getBridgeMessage();
				
				//Set a source resource name for bridge message 
				if (topicProperty != null){
					String sourceResourceName = jmsMessage.getStringProperty(topicProperty);
					if (sourceResourceName != null){
						bridgeMessage.setSourceResourceName(sourceResourceName);
					}else{
						//If property was specified in configuration but not in message then,
						//use queue name as a source resource.
						bridgeMessage.setSourceResourceName(queueName);
					}
				}else{
					bridgeMessage.setSourceResourceName(queueName); // use queue name as a source resource
				}
				
				//If QoS is not present then set 2 as a default(exactly once)
				try{
					// getMessageQoS throws when no QoS is set, so the call only tests for presence
					// and the value is discarded.
					@SuppressWarnings("unused")
					int qos = bridgeMessage.getMessageQoS();
				}catch(BridgeException e){
					bridgeMessage.setMessageQoS(DEFAULT_QOS);					
				}
				
				
				
				//SourceQ is set to help with selective rollback
				jmsBridgeMsg.setSourceQueue(queueName);
				// commitGet and rollbackToSourceQueue later find the listener by the message's
				// "jmsSourceQ" property, matched against the queue name.
				messageArrivedHandler.messageArrived(bridgeMessage);
			}
		} catch (Throwable e)
		{
			// Throwable is caught so that the cause carries the specific details
			BridgeException be = new BridgeException(3403L, new Object[] {name});
			be.initCause(e);
			throw be;				
		}
		

	}
	
	
	/**
	 * Commits the listener's session, which completes the get from the source queue. The
	 * isReconnecting check keeps a second reconnect from starting.
	 */
	public void commitGet(BridgeMessageImp msg) throws BridgeException
	{
				
		JMSBridgeMessageListener listener = lookupListener(msg);
						
		try {
			// Do the commit on the supplied session
			listener.getSession().commit();		
		} catch (JMSException e)
		{
			if (JMSBridgeConnectionStatus.isDisconnectedFromQM(e))
			{
				if (!isReconnecting())
					connectionLost();
			}			
			BridgeException be = new BridgeException(3405L, new Object[] {name, listener.getQueueName()});
			be.initCause(e);
			throw be;
		}
	}
	
	
	/**
	 * The put to the sync queue and the get from the source queue share the listener's session.
	 * One commit makes both take effect, and a rollback returns the message to the source queue.
	 */
	public void putMessageToSyncQueueAndCommit(BridgeMessageImp msg) throws BridgeException
	{
		BridgeException be = null;
		JMSBridgeMessage jmsBridgeMessage = new JMSBridgeMessage(msg);
		
		// Get the listener for the queue 
		JMSBridgeMessageListener listener = lookupListener(msg);
		
		// Sync will occur on the listener's session
		Session session = listener.getSession();
						
		// Store the message, but do not commit it.
		try {
			putToSyncQ(session, jmsBridgeMessage);
		} catch (BridgeException putFailedException) {
			try {
				// A put can fail without a JMSException cause (e.g. a message without a resource name).
				JMSException linkedException = putFailedException.getCause() instanceof JMSException
						? (JMSException) putFailedException.getCause() : null;
				
				
				// Rollback the get from the source.  If the operation has failed
				// because of a loss of connection, do nothing.
				if (linkedException == null || !JMSBridgeConnectionStatus.isDisconnectedFromQM(linkedException))
					session.rollback();
				
				be = new BridgeException(3406L, new Object[] {name});
				be.initCause(putFailedException);
				// A BridgeException is not a JMSException, so this throw escapes the inner catch
				// unchanged.
				throw be;
			} catch (JMSException jmsException)
			{
				
				// The rollback to the source queue failed
				if (JMSBridgeConnectionStatus.isDisconnectedFromQM(jmsException))
				{
					if (!isReconnecting())
						connectionLost();
				}
								
				be = new BridgeException(3407L, new Object[] {name});
				be.initCause(jmsException);
				throw be;
			}			
		}
							
		// Do the commit.
		try {
			session.commit();
		} catch (JMSException jmsException)
		{
			if (JMSBridgeConnectionStatus.isDisconnectedFromQM(jmsException))
			{
					connectionLost();
			}

			be = new BridgeException(3408L, new Object[] {name});
			be.initCause(jmsException);
			throw be;
		}

	}
	
	
	/**
	 * The message ID, as a string, selects the sync queue entry. The removal stays pending on
	 * transactedSession until commitRemoveFromSyncQ or rollbackRemoveFromSyncQ.
	 */
	public void removeFromSyncQ(BridgeMessageImp message) throws BridgeException
	{
		// Remove the message from the sync queue under the transacted session.  Do not commit this.
		// The removal is committed later by commitRemoveFromSyncQ.
		try {
			getFromSynQ(String.valueOf(message.getMessageID()), transactedSession);
		} catch (JMSException e)
		{
			// If cannot remove from SyncQ throw an exception so that integrity is 
			// maintained.
			if (JMSBridgeConnectionStatus.isDisconnectedFromQM(e))
			{
				if (!isReconnecting())
					connectionLost();
			}
			BridgeException be = new BridgeException(3409L, new Object[] {name});
			be.initCause(e);
			throw be;
		}		
	}
	
	public void commitRemoveFromSyncQ() throws BridgeException
	{
		// Try to commit the removal transaction 
		try {
			transactedSession.commit();
		} catch (JMSException e)
		{
			// If cannot commit remove from SyncQ throw an exception so that integrity is maintained
			if (JMSBridgeConnectionStatus.isDisconnectedFromQM(e))
			{
				if (!isReconnecting())
					connectionLost();
			}
			BridgeException be = new BridgeException(3410L, new Object[] {name});
			be.initCause(e);
			throw be;
		}						
	}
	
	
	public void rollbackRemoveFromSyncQ() throws BridgeException
	{
		// Try to rollback the removal transaction 
		try {
				// While reconnecting, no rollback is attempted and no exception is thrown.
				if (!isReconnecting())
					transactedSession.rollback();
		} catch (JMSException e)
		{
			// If cannot roll back the removal from SyncQ throw an exception so that integrity is maintained
			if (JMSBridgeConnectionStatus.isDisconnectedFromQM(e))
			{
				if (!isReconnecting())
					connectionLost();
			}
			BridgeException be = new BridgeException(3411L, new Object[] {name});
			be.initCause(e);
			throw be;
		}							
	}
	
	
	public BridgeMessageImp[] browseSyncQueue() throws BridgeException
	{
		BridgeMessageImp[] browsedMessages = null;
		try {
			// All messages are gathered first so the result array can be sized exactly.
			Enumeration queueEnum  = syncQBrowser.getEnumeration();
			Vector queueVector = new Vector();
			while (queueEnum.hasMoreElements())
			{
				Message message = (Message)queueEnum.nextElement();
				queueVector.addElement(message);
			}
			browsedMessages = new BridgeMessageImp[queueVector.size()];
			for (int i=0; i<queueVector.size(); ++i)
			{
				Message jmsMessage = (Message)queueVector.elementAt(i);

				String jmsType = jmsMessage.getJMSType();

				byte[] messageBytes = null;
				if (jmsMessage instanceof TextMessage) {
					messageBytes = ((TextMessage)jmsMessage).getText().getBytes(); 	
				} else if (jmsMessage instanceof BytesMessage) { 

					// Create array of bytes of the correct length
					messageBytes = new byte[(int)((BytesMessage)jmsMessage).getBodyLength()];
					((BytesMessage)jmsMessage).readBytes(messageBytes);

				} else {
					// Not a JMSException, so it escapes the catch below directly as 3402.
					BridgeException be = new BridgeException(3402L, new Object[] {name,jmsMessage.getJMSType()});
					throw be;	
				}
				String topic = jmsMessage.getStringProperty("dest");
				
				browsedMessages[i] = new BridgeMessageImp(topic, messageBytes, null);
				
				// Under JMS conversion rules, a missing int property raises NumberFormatException,
				// which the JMSException catch does not handle.
				int msgID = jmsMessage.getIntProperty("msgID");
				int msgQOS = jmsMessage.getIntProperty("qos");
				browsedMessages[i].setMessageID(msgID);
				browsedMessages[i].setMessageQoS(msgQOS);
				
				browsedMessages[i].setProperty("jmsType", jmsMessage.getJMSType());
				browsedMessages[i].setProperty("jmsSourceQ", jmsMessage.getStringProperty("jmsSourceQ"));
				// Under JMS conversion rules, a missing msgsent property reads as false.
				if (jmsMessage.getBooleanProperty("msgsent")) {
					browsedMessages[i].setBooleanProperty("msgsent", true);
				}else{
					browsedMessages[i].setBooleanProperty("msgsent", false);
              	}
			}
		} catch (JMSException e) {
			if (JMSBridgeConnectionStatus.isDisconnectedFromQM(e))
			{
				if (!isReconnecting())
					connectionLost();
			}
			
			BridgeException be = new BridgeException(3412L, new Object[] {name});
			be.initCause(e);
			throw be;
		}
			

		return browsedMessages;
	}
	
	/**
	 * <p>Internal method for identifying the queue listener that corresponds to a BridgeMessage</p>
	 *
	 * <p>This method requires that a message be assigned a JMS Source Queue property</p>
	 *
	 * @param msg the BridgeMessage to map to a queue
	 *
	 * @return the queue listener matching the BridgeMessage
	 *
	 * @throws BridgeException if a queue listener cannot be found
	 *
	 *
	 */
	private JMSBridgeMessageListener lookupListener(BridgeMessageImp msg) throws BridgeException
	{
		JMSBridgeMessageListener listener = null;
		
		// A null table, as after stopListening, gives 3413. If the jmsSourceQ lookup yields null,
		// Hashtable.get throws NullPointerException instead.
		if (listenerTable != null)
			listener = (JMSBridgeMessageListener) listenerTable.get(msg.getProperty("jmsSourceQ", null));
					
		if (listener != null) {
			return listener;
		}
	
		BridgeException be = new BridgeException(3413L, new Object[] {name, String.valueOf(msg.getMessageID())});
		throw be;	
	}
	
	
	/**
	 * <p>Creates a listener for a queue</p>
	 * 
	 * @param queueName the name of the queue to create the listener for
	 * @param qos the QOS to apply
	 * @param jmsSelector the selector to apply
	 * @param resourceIndex an index used to internally track this listener
	 * 
	 * @return the new listener
	 * 
	 * @throws BridgeException if there is an error creating this listener
	 */
	private JMSBridgeMessageListener createListener(String queueName, int qos, String jmsSelector, int resourceIndex) throws BridgeException
	{
		// Create a listeners table if required
		if (listenerTable == null)
		{
			listenerTable = new Hashtable();
		}
		
		JMSBridgeMessageListener listener = new JMSBridgeMessageListener(queueName);
		// The owner is registered and the listener put in the table first: once init sets the
		// listener, messages can arrive, and their handling looks the listener up.
		listener.registerJMSSourceBridgeConnection(this);
		// Keyed by queue name, so a second listener for the same name replaces the first in the
		// table.
		listenerTable.put(queueName, listener);
		listener.init(connection, qos, jmsSelector);
		
		return listener;		
	}
	
	
	/**
	 * transactedSession also holds any removal pending from removeFromSyncQ. The commit below
	 * applies that removal and this put together.
	 */
	public void commitMessageUpdateToSyncQ(BridgeMessageImp msg) throws BridgeException
	{
		BridgeException be = null;
		JMSBridgeMessage jmsBridgeMessage = new JMSBridgeMessage(msg);
		
						
		// Store the message, but do not commit it.
		try {
			putToSyncQ(transactedSession, jmsBridgeMessage);
		} catch (BridgeException putFailedException) {
			try {
				JMSException linkedException = putFailedException.getCause() instanceof JMSException
						? (JMSException) putFailedException.getCause() : null;
				
				
				// Rollback the transaction.  If the operation has failed
				// because of a loss of connection, do nothing.
				if (linkedException == null || !JMSBridgeConnectionStatus.isDisconnectedFromQM(linkedException))
					transactedSession.rollback();
				
				be = new BridgeException(3406L, new Object[] {name});
				be.initCause(putFailedException);
				throw be;
			} catch (JMSException jmsException)
			{
				
				// The rollback failed
				if (JMSBridgeConnectionStatus.isDisconnectedFromQM(jmsException))
				{
					if (!isReconnecting())
						connectionLost();
				}
								
				be = new BridgeException(3407L, new Object[] {name});
				be.initCause(jmsException);
				throw be;
			}			
		}
							
		// Do the commit.
		try {
			transactedSession.commit();
		} catch (JMSException jmsException)
		{
			if (JMSBridgeConnectionStatus.isDisconnectedFromQM(jmsException))
			{
					connectionLost();
			}

			be = new BridgeException(3408L, new Object[] {name});
			be.initCause(jmsException);
			throw be;
		}

	}
	
	public void notifyConnectionLost() 
	{ 
		// The bridge is told of the loss before the superclass handles it.
		connectionStatusListener.notifyConnectionLost();
		super.notifyConnectionLost();
	}

	public void notifyConnectionRestored() throws BridgeException 
	{ 
		// The connection is re-established before the bridge is told it is restored. A failed
		// connect starts this connection's own reconnection, which then tells the bridge.
		super.notifyConnectionRestored(); 
		connectionStatusListener.notifyConnectionRestored();
	}
	

	public void disconnect() throws BridgeException 
	{ 
		// Listeners are stopped before the superclass disconnects the connection they use.
		stopListening();
		super.disconnect();	
	}

	
	public void shutdown() throws BridgeException 
	{ 
		stopListening();
		super.shutdown();
	}
	
	
	public void registerConnectionStatusListener(PairedConnectionHandler connectionStatusListener) 
	{
		this.connectionStatusListener = connectionStatusListener;
	}	
	
	protected void reconnect() 
	{
		Connection lostConnection;
		synchronized (this)
		{
			lostConnection = connection;
			connection = null;
		}
		if (lostConnection != null)
		{
			// Clearing the connection under the lock means a repeated call during reconnection
			// starts no second thread. Both paired handlers are told of the outcome. The lost
			// connection is closed with its sessions outside the lock, as the close waits for a
			// listener still in onMessage, which may itself call reconnect.
			Thread reconnectThread = new Thread(new JMSBridgeReconnectionThread(this, new PairedConnectionHandler[] {pairedConnectionHandler, connectionStatusListener}));	
			reconnectThread.start();
			closeQuietly(lostConnection);
		}		
	}
	
	
	public void rollbackToSourceQueue(BridgeMessageImp msg) throws BridgeException {

		JMSBridgeMessageListener listener = lookupListener(msg);

		// The rollback is skipped while reconnecting
		try {
			// While reconnecting, no rollback is attempted and no exception is thrown.
			if (!isReconnecting())
				listener.getSession().rollback();
		} catch (JMSException e)
		{
			if (JMSBridgeConnectionStatus.isDisconnectedFromQM(e))
			{
				if (!isReconnecting())
					connectionLost();
			}			
			BridgeException be = new BridgeException(3415L, new Object[] {name, listener.getQueueName()});
			be.initCause(e);
			throw be;
		}
	}

}
