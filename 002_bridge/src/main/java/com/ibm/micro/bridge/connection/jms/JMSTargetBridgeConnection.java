package com.ibm.micro.bridge.connection.jms;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.connection.TargetBridgeConnection;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

/**
 * Sends bridge messages to target queues and moves them off the sync queue. Producers are cached
 * per destination and session and discarded whenever the connection changes.
 */
public class JMSTargetBridgeConnection extends JMSBridgeConnection implements TargetBridgeConnection {
	/**
	 * <p>Holds message producers for each of the queues known by the bridge connection</p>
	 * 
	 */
	private Hashtable targetMessageProducersTable = null;
	
	
	/**
	 * <p>Default constructor</p>
	 * 
	 *
	 */
	public JMSTargetBridgeConnection ()
	{
		// getMessageProducerFor reads the table without a null check, so it must exist from
		// construction.
		initialiseMsgTable();
	}	
	
	
	public void putToTargetQ(BridgeMessageImp bridgeMessage) throws BridgeException
	{
		Message jmsMessage = null;
		JMSBridgeMessage jmsBridgeMsg = new JMSBridgeMessage(bridgeMessage);   
		
		try {
			// "jmsText" is the marker set by the source connection. Any other type is sent as
			// bytes.
			if (jmsBridgeMsg.getJMSType().equalsIgnoreCase("jmsText"))
			{			
				jmsMessage = nonTransactedSession.createTextMessage();
				((TextMessage)jmsMessage).setText(new String(jmsBridgeMsg.getMessageBody()));
			}
			else
			{
				jmsMessage = nonTransactedSession.createBytesMessage();
				((BytesMessage)jmsMessage).writeBytes(jmsBridgeMsg.getMessageBody());
			}
			
			// Include any custom properties 
			setJMSMessageProperties(jmsMessage, bridgeMessage);
			
			// Get the producer for the target queue
			MessageProducer targetMsgProducer = getMessageProducerFor(jmsBridgeMsg.getDestinationName());
								
			// Send the message to the queue
			targetMsgProducer.send(jmsMessage);			
		} catch (JMSException exception){			
			if (JMSBridgeConnectionStatus.isDisconnectedFromQM(exception))
			{
				if (!isReconnecting())
					connectionLost();
			}

			BridgeException be = new BridgeException(3501L, new Object[] {jmsBridgeMsg.getDestinationName()} );
			be.initCause(exception);
			throw be;
		} 
	}

	/**
	 * <p>Get a message producer to send messages to the specified MQ destination</p>
	 * 
	 * @param destinationName the destination to return a message producer for
	 * @return message producer that can send messages to the specified destination
	 * @throws JMSException
	 * @throws BridgeException
	 */
	private MessageProducer getMessageProducerFor(String destinationName) throws JMSException, BridgeException
	{
		// Producers are created on first use and then reused for the same destination.
		MessageProducer targetMsgProducer = (MessageProducer) targetMessageProducersTable.get(destinationName);
		if (targetMsgProducer == null)
		{
			targetMsgProducer = ((QueueSession)nonTransactedSession).createSender(createMQDestination(destinationName));									
			targetMessageProducersTable.put(destinationName, targetMsgProducer);
		}
		return targetMsgProducer;
	}
	
	/**
	 * <p>Creates the queue for a destination on the non-transacted session</p>
	 */
	private Queue createMQDestination(String destinationName) throws JMSException
	{
		// build the destination for the queue
		return nonTransactedSession.createQueue(destinationName);
	}

	/**
	 * <p>Creates the queue for a destination on the transacted session</p>
	 */
	private Queue createTransactedMQDestination(String destinationName) throws JMSException {
		// build the destination for the queue
		return transactedSession.createQueue(destinationName);
	}

	public void moveMessage(BridgeMessageImp msg) throws BridgeException
	{
		Message jmsMessage = null;
		String msgId = String.valueOf(msg.getMessageID());

		// The message cannot be moved while reconnecting, so an exception is thrown instead.

		if (!isReconnecting())
		{
			// Locate the message in the SYNC QUEUE under a transaction
			try {
				// The get from the sync queue and the send to the target commit together, so the
				// message leaves the sync queue only when it is sent. If no message matches,
				// nothing is sent or committed and no exception is raised.
				jmsMessage = getFromSyncQUnderTransaction(msgId);

				// Move the message to its destination if it was found on the SyncQ
				if (jmsMessage != null)
				{
					moveToTargetQ(jmsMessage);
					transactedSession.commit();
				}
			} catch (JMSException e)
			{
				boolean isDisconnectedFromMQ = JMSBridgeConnectionStatus.isDisconnectedFromQM(e);
				if (isDisconnectedFromMQ)
				{
					if (!isReconnecting())
						connectionLost();
				}

				// If not disconnected do the rollback.  If it was disconnected we don't need to do an explicit rollback				
				if (!isDisconnectedFromMQ)
				{
					// Rollback the transaction to the SYNC_Q
					try {
						transactedSession.rollback();
					}
					catch (JMSException jmse) {
						// The rollback failed
						BridgeException be = new BridgeException(3503L, new Object[]{syncQName});	
						throw be;
					}
				}

				// If a failure in removing from sync queue,
				// then throw exception to stay in sync.
				BridgeException be = new BridgeException(3502L, new Object[] {syncQName});
				be.initCause(e);
				throw be;
			}
		}
		else	//Reconnecting
		{
			// Moving needs a live transacted session, so the move is refused while reconnecting.
			BridgeException be =  new BridgeException(3012L, new Object[] {getConnectionName()});
			throw be;
		}

	}
	
	
	/**
	 * <p>Sends a message from the sync queue to its destination under the transacted session</p>
	 */
	private void moveToTargetQ(Message jmsMessage) throws JMSException, BridgeException {
		String destinationName = jmsMessage.getStringProperty("dest");
		MessageProducer targetMsgProducer = getTransactedMessageProducerFor(destinationName);			
		targetMsgProducer.send(jmsMessage);
	}

	/**
	 * <p>Gets a message producer for  a target MQ endpoint against an transacted session</p>
	 * 
	 * @param destinationName the target to get the message producer for
	 * @return the message producer for the target endpoint
	 * @throws JMSException
	 * @throws BridgeException
	 */
	private MessageProducer getTransactedMessageProducerFor(String destinationName) throws JMSException, BridgeException
	{
		
		// The "txn-" prefix keeps producers on the transacted session apart from those on the
		// non-transacted one. For example, queue Q1 is stored under "Q1" and "txn-Q1".
		MessageProducer targetMsgProducer = (MessageProducer) targetMessageProducersTable.get("txn-" + destinationName);		
		if (targetMsgProducer == null)
		{
			targetMsgProducer = ((QueueSession)transactedSession).createSender(createTransactedMQDestination(destinationName));
			targetMessageProducersTable.put("txn-" + destinationName, targetMsgProducer);
		}			
		return targetMsgProducer;
	}

	/**
	 * Tries to find a message on the SYNC_Q by selecting on the ID
	 * Any jmsExceptions are bubbled up.
	 * @throws BridgeException 
	 * @throws JMSException 
	 * 
	 */
	private Message getFromSyncQUnderTransaction(String msgID) throws JMSException, BridgeException {
		return getFromSynQ(msgID, transactedSession);
	}
	
	
	public void putToSyncQ(BridgeMessageImp bridgeMessage) throws BridgeException
	{		
		// Browse the SyncQ using the msgID as the selector to test to see
		// whether the message is already on the sync queue
		JMSBridgeMessage jmsBridgeMessage = new JMSBridgeMessage(bridgeMessage);
				

		
		// A message whose ID is already on the sync queue is not put again, so repeating the call
		// for one message adds only one entry.
		if (!messageIsOnSyncQ(bridgeMessage.getMessageID()))
		{
			putToSyncQ(nonTransactedSession, jmsBridgeMessage);
		}
	}
	
	
	/**
	 * <p>Checks if a message with a specified ID is on the sync queue</p>
	 * 
	 * @param msgID the ID of the message to check for 
	 * @return true if the msg is on the sync queue, false otherwise
	 * @throws BridgeException if the sync queue cannot be browsed
	 *
	 */
	protected boolean messageIsOnSyncQ(int msgID) throws BridgeException
	{
		Enumeration enumeration = null;
		boolean foundMsg = false;
		try {
			createSyncQBrowserWithSelector(msgID); 
			enumeration = syncQBrowser.getEnumeration();
			foundMsg = enumeration.hasMoreElements();
			// Clean up the enumeration and the browser
			enumeration = null;
			// The browser is closed after each check so that no browser is left open between
			// calls.
			syncQBrowser.close();
			syncQBrowser = null;
		} catch (JMSException e) {
			if (JMSBridgeConnectionStatus.isDisconnectedFromQM(e))
			{
				if (!isReconnecting())
					connectionLost();
			}
			try {
				if (syncQBrowser != null)
					syncQBrowser.close();
			} catch (JMSException ce) {
			}
			syncQBrowser = null;
			
			BridgeException be = new BridgeException(3504L, new Object[] {syncQName});
			be.initCause(e);
			throw be;
		}	
		return foundMsg;		
	}
	
	/**
	 * <p>Creates a browser on the sync queue that selects on the msgID property</p>
	 * 
	 * @param msgID the msgID to select on
	 * @throws JMSException 
	 * 
	 */
	private void createSyncQBrowserWithSelector(int msgID) throws JMSException
	{
		if (nonTransactedSession != null && syncQName != null)
				syncQBrowser = nonTransactedSession.createBrowser((Queue)syncQDestination, (syncQSelectorPrefix + msgID));
	}
	
	public void connectionLost()
	{	
		// Cached producers belong to the lost sessions, so the table is emptied before the
		// superclass handles the loss.
		initialiseMsgTable();
		super.connectionLost();
	}

	public void connect() throws BridgeException 
	{
		// Producers from an earlier connection are dropped before new sessions are opened.
		initialiseMsgTable();
		super.connect();	
	}
	
	
	/**
	 * <p>Initialise the table of MQ message producers on creation, on connect
	 * and when the connection is lost</p>
	 * 
	 */
	private void initialiseMsgTable()
	{
		targetMessageProducersTable = new Hashtable();
	}	
	
}
