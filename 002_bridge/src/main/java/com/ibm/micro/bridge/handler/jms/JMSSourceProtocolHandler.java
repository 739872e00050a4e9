package com.ibm.micro.bridge.handler.jms;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.NullMessageException;
import com.ibm.micro.bridge.PairedConnectionHandler;
import com.ibm.micro.bridge.connection.jms.JMSSourceBridgeConnection;
import com.ibm.micro.bridge.handler.SourceProtocolHandler;

import java.util.Properties;

public class JMSSourceProtocolHandler extends SourceProtocolHandler implements PairedConnectionHandler{
	
	private volatile BridgeMessageImp transformedMessage;
	
	Object waitForCompleteLock = new Object();
	private boolean completeLockNotified = false;
	
	Object waitForPhase1CompleteLock = new Object();
	private boolean completePhase1LockNotified = false;
	
	private static int msgID = 1;
	
	private Object threadControl = new Object();
	private volatile boolean running = false;
	
	public static final String PHASE_TWO = "msgsent";
	
	/**
	 * While true, a failure in messageArrived rolls the message back to the source queue. It is
	 * cleared once the message is committed to the sync queue.
	 */
	private boolean rollback = true;
	
    /**
     * This method sets up the protocol handler
     * 
     * @param connectionProperties 
     */
    public void initialise (Properties connectionProperties) throws BridgeException
    {
    	connection = new JMSSourceBridgeConnection();   
        getConnection().initialise(connectionProperties);
        getConnection().registerMessageArrivedHandler(this);
        getConnection().registerConnectionStatusListener(this);
        getConnection().setRouteIndex(getRouteIndex()); 
    }
    
    /**
     * This method sets running = true, clears the messages left on the
     * sync queue and starts listening, so messageArrived handles new messages.
     */
    public void start () throws BridgeException
    {
    	// Cleared so a wake-up left by stopRetriesInFlow does not let the next wait end at once.
    	completePhase1LockNotified = false;
    	completeLockNotified = false;
    	running = true;
    	// Messages left on the sync queue are finished before listening starts, so they go ahead
    	// of any new message.
    	clearMessages();
    	getConnection().startListening();
    }
    
    /**
     * This method triggers the transform and route methods and if the
     * message has a non zero qos it initiates the commit 2 phase process.
     * It handles exceptions for the various scenarios that it faces.
     * 
     * @param msg 
     */
    public void messageArrived (BridgeMessageImp msg)
    {
    	if(running == true) {
	    	BridgeMessageImp transMessage = null;
	    	// Per message: a failure before the sync queue put rolls this message back.
	    	rollback = true;
	        try{
	        	
	        	transMessage = route.messageArrived(msg);
	            
	            // QoS 0 messages never touch the sync queue. A failed send is only rolled back to
	            // the source queue.
	            if(transMessage.getMessageQoS() == 0) {
	        		/* QoS 0: send to the target without using the sync queue */
	        		msg.setMessageID(0);
	        		target.sendMessage(transMessage);
	        	} else {
					msg.setMessageID(getNextMessageID());
	            	msg.setBooleanProperty(PHASE_TWO, false);
	            	msg.setMessageDuplicate(false);
	            	// From here the message is committed to the sync queue, so a failure must not
	            	// also roll it back to the source queue.
	            	rollback = false;
	            	getConnection().putMessageToSyncQueueAndCommit(msg);
	            	
	            	handleQOSMessage(transMessage);
	        	}
	        	
	        } catch(NullMessageException e){
	        	try {
	            	handleNullMessage(msg);
	        	} catch(BridgeException ex){
	        		Bridge.getBridge().getLog().error(ex.getMsgId(), ex.getInserts(), ex.getCause());
	        	}
	        } catch(BridgeException ex){
	        	if(rollback) {
	        		try {
	        			getConnection().rollbackToSourceQueue(msg);
	        		} catch (BridgeException e) {
	            		Bridge.getBridge().getLog().error(e.getMsgId(), e.getInserts(), e.getCause());
	            	}
		        }
	        	Bridge.getBridge().getLog().error(ex.getMsgId(), ex.getInserts(), ex.getCause());
	        }
	        transformedMessage = null;
    	} else { 
    		// Not running, so the message goes back to the source queue for a later start.
    		try {
    			getConnection().rollbackToSourceQueue(msg);
    		} catch (BridgeException ex) {
        		Bridge.getBridge().getLog().error(ex.getMsgId(), ex.getInserts(), ex.getCause());
    		}
    	}
    }
    
    /**
     * Delivers a QoS 1 or QoS 2 message to the target, removing it from the
     * sync queue once delivery completes, or rolling the removal back if the
     * handler stops running meanwhile.
     */
    private void handleQOSMessage(BridgeMessageImp msg) throws BridgeException
    {
    	transformedMessage = msg;
    	rollback = true;
    	int qos = msg.getMessageQoS();
    	
        Bridge.getTrace().traceTwoArgs((byte) 4, this, (short) 1500, new Integer(qos), new Long(msg.getMessageID()));
		
		// A failure in removeFromSyncQ does not trigger rollbackToSourceQueue in messageArrived.
		rollback = false;
		getConnection().removeFromSyncQ(msg);
		rollback = true;			
		
		switch 	(qos) {
    	case 1: completePhase1(msg);
    			rollback = false;
    			// If stopped while waiting, the removal is undone. The message stays on the sync
    			// queue, and clearMessages delivers it again on the next start.
    			if(running == true) {
		            getConnection().commitRemoveFromSyncQ();
        		} else {
        			getConnection().rollbackRemoveFromSyncQ();
        		}
        		break;
    	case 2:	completePhase1(msg);
    			rollback = false;
    			if(running == true) {
    				// PHASE_TWO is committed before the release is sent, so after a restart
    				// clearMessages resends only the release.
    				msg.setBooleanProperty(PHASE_TWO, true);
		            getConnection().commitMessageUpdateToSyncQ(msg);
		            sendReleaseMessage(msg); // completePhase2(msg) is done in here
        		} else {
        			getConnection().rollbackRemoveFromSyncQ();
        		}
        		break;
    	default: throw new BridgeException (2091L, new Object[] {"qos","BridgeMessageImp"});
    	} 
    }
	
    /**
     * This is a handler dedicated to NullMessageException. It commits the get of the 
     * message from the source queue provided that the message qos is non zero. It does so as the transformer or router 
     * is unable to process the message further. It has the same effect of a "swallower"
     */
    public void handleNullMessage(BridgeMessageImp msg) throws BridgeException
    {
    	if(msg.getMessageQoS() != 0) {
            getConnection().commitGet(msg);
    	}
    }

    /**
     * This method notifies the acknowledgement arrived event.
     * Also checks if it's a msg that we have sent. If so, notifies
     * the wait in completePhase1 to proceed
     * 
     * @param msg
     */
    public void sendAcknowledgement(BridgeMessageImp msg) throws BridgeException
    {
    	// Only the message currently in flight is matched. An acknowledgement for any other ID is
    	// ignored.
    	if((transformedMessage != null) && (msg.getMessageID() == transformedMessage.getMessageID())) {
	        Bridge.getTrace().traceOneArg((byte) 4, this, (short) 1501, new Integer(msg.getMessageID()));
	       	synchronized(waitForPhase1CompleteLock){
	       		completePhase1LockNotified = true;
				waitForPhase1CompleteLock.notify();
	    	}
	    }
    }

    /**
     * This method notifies the receive arrived event.
     * Also checks if it's a msg that we have sent. If so, notifies
     * the wait in completePhase1 to proceed
     * 
     * @param msg
     */
    public void sendReceive(BridgeMessageImp msg) throws BridgeException
    {
    	 
    	if((transformedMessage != null) && (msg.getMessageID() == transformedMessage.getMessageID())) {
	        Bridge.getTrace().traceOneArg((byte) 4, this, (short) 1504, new Integer(msg.getMessageID()));
	       	synchronized(waitForPhase1CompleteLock){
	       		completePhase1LockNotified = true;
				waitForPhase1CompleteLock.notify();
	    	}
	    }
    }
    
    public void sendComplete(BridgeMessageImp msg) throws BridgeException
    {
        if((transformedMessage != null) && (msg.getMessageID() == transformedMessage.getMessageID())) {
	        Bridge.getTrace().traceOneArg((byte) 4, this, (short) 1505, new Integer(msg.getMessageID()));
	       	synchronized(waitForCompleteLock){
	       		completeLockNotified = true;
				waitForCompleteLock.notify();
	    	}
	    }
    }
    
    public JMSSourceBridgeConnection getConnection() {
    	return (JMSSourceBridgeConnection)connection;
    }

    /**
     * Finishes delivery of the messages left on the sync queue: messages already
     * in phase two get their release sent, the others are delivered again.
     */
    private void clearMessages() throws BridgeException {
    	BridgeMessageImp[] msgs = getConnection().browseSyncQueue();
    	for(int i=0; i < msgs.length; i++) {
    		if(msgs[i].getBooleanProperty(PHASE_TWO, false)) {
    			// Set so sendComplete can match this message. handleQOSMessage sets it for the
    			// others.
    			transformedMessage = msgs[i];
    			sendReleaseMessage(msgs[i]);
    		} else {
    			handleQOSMessage(msgs[i]);
    		}
    	}
    }
    
    /**
     * This method stops the retries in flow and shuts down the connection
     */
    public void shutdown() throws BridgeException
    {
  		// Waiting delivery threads are released before the connection shuts down.
  		stopRetriesInFlow();
        getConnection().shutdown();
    }
    
    private void stopRetriesInFlow() {
    	// Cleared before the waits are woken, so each woken wait undoes its sync queue removal
    	// instead of committing it. The flags also end a wait that only starts after this notify.
    	running = false;
    	synchronized(waitForPhase1CompleteLock){
       		completePhase1LockNotified = true;
			waitForPhase1CompleteLock.notify();
    	}
    	synchronized(waitForCompleteLock){
       		completeLockNotified = true;
			waitForCompleteLock.notify();
    	}
    }
    
    private static synchronized int getNextMessageID() {
    	// IDs stay below 65535. After 65534 the next ID is 1, then 2 and so on: 0 is not a valid
    	// id for QoS 1 and 2, and marks QoS 0 here.
    	if (msgID >= 65535) {
    		msgID = 1;
    	}
    	return msgID++;
    }
    
    private void completePhase1(BridgeMessageImp msg) throws BridgeException {
    	synchronized(waitForPhase1CompleteLock){
    		while (completePhase1LockNotified == false) {
	    		// Sends again every 10 seconds until an acknowledgement or receive for this ID, or
	    		// stopRetriesInFlow, sets the flag. Every send after the first is marked
	    		// duplicate.
	    		target.sendMessage(msg);
	    		msg.setMessageDuplicate(true);
	        try {
				// An interrupt only prints the stack trace, and the loop sends again.
				waitForPhase1CompleteLock.wait(10000L);
			}catch(InterruptedException e) {
				e.printStackTrace();
			}
    		}
			// Reset so the next message waits for its own acknowledgement.
			completePhase1LockNotified = false;
		}
   	}
    
    private void completePhase2(BridgeMessageImp msg) {
    	synchronized(waitForCompleteLock){
    		while(completeLockNotified == false) {
    			// Releases again every 10 seconds until sendComplete matches this message or
    			// stopRetriesInFlow runs. Every release after the first is marked duplicate.
    			releaseArrived(msg);
    			msg.setMessageDuplicate(true);
				try{
					waitForCompleteLock.wait(10000L);
				}catch(InterruptedException e) {
					e.printStackTrace();
				}
    		}
	   		completeLockNotified = false;
    	}
	}
    
    private void sendReleaseMessage(BridgeMessageImp msg) throws BridgeException {
    	getConnection().removeFromSyncQ(msg);
        completePhase2(msg);
	    if (running == true) {
            getConnection().commitRemoveFromSyncQ();
        } else {
            getConnection().rollbackRemoveFromSyncQ();
        }
    }
    
    public void notifyConnectionLost() {
    	stopRetriesInFlow();
    }

	public void notifyConnectionRestored() throws BridgeException {
		start();
	}
}
