package com.ibm.micro.internal.tc;

import com.ibm.micro.internal.diagnostics.state.XMLWriter;
import com.ibm.micro.logging.Logger;

import java.io.IOException;
import java.io.Writer;

public class TCManager {

	private static final String CLASS_NAME = "TCManager";
	
	private Logger mlogger;	
	
	private final TCCallbackHandler callbackHandler;

	/**
	 * Manages the TCTimers
	 */
	private TCTimers tcTimers = null;
	

	/*
	 * The state which results from the combination of the latest policy (or
	 * override) information
	 */
	private TCState currentState = null;

	/*
	 * The previous state
	 */
	private TCState oldState = null;

	/**
	 * The state used by updateState when neither a manual override nor a
	 * policy override is in place.
	 * 
	 * Set up by the start method according to the policy type.
	 */
	private TCState defaultState = null;

	/**
	 * Indicates that the user has overridden the behaviour.
	 * 
	 * The override state is set when one of the following occurs:
	 * 1) transmitStart() Transmit = 2 30 -2
	 * 2) transmitStart(retryInterval,retryDuration,IdleTimeOut) Transmit = 2 retryInterval retryDuration
	 * 3) transmitStop() Transmit = 0 30 -2
	 * 4) transmitAsPolicy() removes the override
	 */
	private TCState manualOverrideState = null;
	
	
	/** 
	 * Is the policy override triggered by the message volume and priority within the bounds of the policy
	 * Updated when managedConnection notifies presence of message or timer policy expires
	 */
	private TCState policyOverrideStateCurrent = null;
	
	/** 
	 * Is the policy override triggered by the message priority within the bounds of the policy 
	 * Updated when managedConnection notifies priority of message
	 */
	private TCState policyOverrideStatePriority = null;
	
	/**
	 * Is the policy override triggered by the message volume within the bounds of the policy threshold 
	 * Updated when managedConnection notifies depth of message queue
	 */
	private TCState policyOverrideStateVolume = null;
	
	
	/** Is the policy Connect level within the time bounds of the policy */
	private TCState policyOverrideStateInOut = null;

	/** Can the policy Listen level within the time bounds of the policy */
	private TCState policyOverrideStateInOnly = null;
	
	
	/** True after the start method has completed */
	private boolean isStarted = false;

	/* When TCManager is stopped the caches should be re-set  */
	 
	private boolean isStopped = true;

		/**
		 * Indicates whether the client wants connection retry timers.
		 */
		private final boolean wantsConnectionRetryTimers;

		/** contains details of the managed connection policy, e.g AlwaysConnected */
		private TCPolicy policy = null;
	

		/**
		 * Constructor for TCManager
		 */
		public TCManager ( Logger mlogger, TCCallbackHandler callbackHandler, boolean wantsConnectionRetryTimers) {
	    this.mlogger = mlogger;
	    this.callbackHandler = callbackHandler;
	    this.wantsConnectionRetryTimers = wantsConnectionRetryTimers;
	    
		// TCTimers receives this manager, and its timer events call back into the synchronized
		// handlers here.
		this.tcTimers = new TCTimers( mlogger,
									  this, 
									  wantsConnectionRetryTimers);
		}
		
		
	
		
		/**
		 * Callback to a callback handler of the change of state of the Transmission Control Mgr
		 */
		private boolean callbackTimerEvent() {
		    boolean isSuccess = true;
		    // The handler is called back only when the computed state actually changed. An
		    // unchanged state counts as success, and the logical connect or disconnect that
		    // follows then does nothing because of its own level check.
		    if (!oldState.equals(currentState)) {
		    	isSuccess = callbackHandler.handleTimerEvent( currentState );
		    }
			return isSuccess;
		}
		

		/**
		 * Check state is started
		 */
		private void checkStarted(String aMethod) throws TCException {
			// A newly constructed manager has isStopped true and isStarted false, so every call
			// before start is rejected.
			if (isStopped || !isStarted) {
				throw TCException.newTCNotStartedException();
			}
		}

		/**
		 * Check state is stopped
		 */
		private void checkStopped(String aMethod) throws TCException {
			if (!isStopped || isStarted) {
				throw TCException.newTCStartedException();
			}
		}
	

		
		/**
		 * Handle the fact that the total connection duration requested by the policy was reached.  Callback to disconnect
		 */
		public synchronized void handleConnectionDurationOver() {
			mlogger.finer(
				CLASS_NAME,
				"handleConnectionDurationOver", "17105");

		    if ( isStarted ) {
		    	// The connection duration is over - clear the policy override state
		    	policyOverrideStateCurrent = null;
		    	policyOverrideStatePriority = null;
		    	policyOverrideStateVolume = null;
		    	
		    	// Update the state
		    	updateState();  
		    	
		    	// Dispatch notification of the timer event
			    if ( callbackTimerEvent() ) {
			    	// A false result from the callback handler skips the logical disconnect
			    	// notification.
			    	updateLogicalDisconnect();
			    }
		    }
		}
	
		
		/**
		 * Handle the fact that a daily connection time requested by the policy has been reached
		 */
		public synchronized void handleConnectionStart() {
			mlogger.finer(
				CLASS_NAME,
				"handleConnectionStart", "17106");
			
		    if ( isStarted ) {
		    	// Raise the state to the policy's in/out level
		    	policyOverrideStateCurrent = policyOverrideStateInOut;
		    	updateState();  
		    	
		    	// Dispatch notification of the timer event
			    if ( callbackTimerEvent() ) {
			    	try {
			    		updateLogicalConnect();
			    	} catch (TCException tcException) {
			    		// A failure to connect from the timer thread stops the manager and is
			    		// passed to the callback handler instead of being thrown.
			    		handleTimerException(tcException);
			    	}
			    }
		    }
		}
		
		
		/**
		 * Handle the fact that a retry duration (set by user's transmitStart) is reached
		 */
		public synchronized void handleManualOverrideConnectionRetryDuration() {
			mlogger.finer(
				CLASS_NAME,
				"handleManualOverridgeConnectionRetryDuration", "17117");
			
			if (wantsConnectionRetryTimers && isStarted) {
				// Dispatch notification of the timer event
				callbackHandler.handleManualOverrideConnectionRetryDuration();
			}
		}
		

		/**
		 * Handle the fact that a retry interval (set by user's transmitStart) is reached.
		 */
		public synchronized void handleManualOverrideConnectionRetryInterval() {
			mlogger.finer(
				CLASS_NAME,
				"handleManualOverrideConnectionRetryInterval", "17114");
			
		    if (wantsConnectionRetryTimers && isStarted) {
			    // Dispatch notification of the timer event
					callbackHandler.handleManualOverrideConnectionRetryInterval();
				}
		}
		
		/**
		 * Handle the fact that the manual override idle time out has been reached
		 */
		public synchronized void handleManualOverrideIdleTimeout() {
			mlogger.finer(
					CLASS_NAME,
					"handleManualOverrideIdleTimeout", "17107");
				
			if (isStarted) {
	    		// The override timer will have expired - clear the state
				manualOverrideState = null;
		    	
		    	// Update the state
		    	updateState();  
		    	
		    	// Dispatch notification of the timer event
			    if ( callbackTimerEvent() ) {
			    	updateLogicalDisconnect();
			    }
		    }
		}
		
	
 
		 /**
		  * Handle the fact that a policy retry duration has expired it's time
		  */
		 public void handlePolicyConnectionRetryDuration() {
			    if (wantsConnectionRetryTimers && isStarted) {
			    	// Dispatch notification of the timer event
			    	callbackHandler.handlePolicyConnectionRetryDuration();
			    }
		 }
			
			
			  

		/**
		 * Handle the fact that a policy retry interval period is reached
		 */
		public synchronized void handlePolicyConnectionRetryInterval() {
			mlogger.finer(
					CLASS_NAME,
					"handlePolicyConnectionRetryInterval", "17115");
				
	 	    if (wantsConnectionRetryTimers && isStarted) {
		 	    	callbackHandler.handlePolicyConnectionRetryInterval();
			    }
     	}
		
		
		/**
		 * Method to handle the fact that an idle timeout on the policy has been reached
		 */
		public synchronized void handlePolicyIdleTimeout() {

			mlogger.finer(
				CLASS_NAME,
				"handlePolicyIdleTimeout", "17109");

		    if ( isStarted ) {
				// The idle timer will have expired - clear the state
				policyOverrideStateCurrent = null;
				policyOverrideStatePriority = null;
				policyOverrideStateVolume = null;
		    	
		    	// Update the state
		    	updateState();  
		    	
		    	// Dispatch notification of the timer event
			    if ( callbackTimerEvent() ) {
			    	updateLogicalDisconnect();
			    }
		    }
		}

		
		/**
		 * Method to handle the fact that a reconnection interval time has been reached
		 */
		public synchronized void handleReconnectionInterval()  {
			mlogger.finer(
				CLASS_NAME,
				"handleReconnectionInterval", "17108");

		    if ( isStarted ) {
		    	policyOverrideStateCurrent = policyOverrideStateInOut;
		    	updateState();  
		    	
				// Dispatch notification of the timer event
				if ( callbackTimerEvent() ) {
					try {
						updateLogicalConnect();
					} catch (TCException tcException) {
						handleTimerException(tcException);
					}
				}
		    }
		}
		

		/**
		 * Handle the transmission control manager encountering an exception from the timer thread
		 * 
		 * @param tcException
		 */
		public void handleTimerException(TCException tcException) {
			// Stop runs before the handler is told, so the manager is already reset when the
			// handler sees the exception.
			stop();
			callbackHandler.handleTimerException(tcException);
		}

		
		/**
		 * Indicates a connection has been made.
		 */
		public synchronized void notifyConnected()
			throws TCException {
			mlogger.finer(
				CLASS_NAME,
				"notifyConnected", "17104", new Object[] {new Boolean(null != currentState && currentState.getLevel() != TCState.DISCONNECTED)});
			
			checkStarted("notifyConnected()");
		
			tcTimers.notifyConnected();
		}
	

			
		/**
		 * Indicates that a connection has been disconnected.
		 */
		public synchronized void notifyDisconnected() throws TCException {
			mlogger.finer(CLASS_NAME, "notifyDisconnected", "17110", new Object[] { new Boolean(
					null != currentState && currentState.getLevel() != TCState.DISCONNECTED) });

			// Unlike notifyConnected, this is silently ignored when the manager is not started,
			// instead of throwing.
			if (isStarted) {
				tcTimers.notifyDisconnected();
			}
		}
		

		/**
		 * Indicates that a connection has been dropped
		 * @throws TCException 
		 * 
		 */
		public void notifyDisconnectedAbnormally() throws TCException {
			mlogger.finer(
				CLASS_NAME,
				"notifyDisconnectedAbnormally", "17116");
			
			if ( isStarted ) {
				tcTimers.notifyDisconnectedAbnormally();
			}
		}
		
		
		/**
		 * Indicates that an inbound (receipt) message has been received
		 */
		public synchronized void notifyInboundMessageReceived() throws TCException {
			mlogger.finer(
					CLASS_NAME,
					"notifyInboundMessageReceived", "17113");

			checkStarted("notifyInboundMessageReceived()");
			
			// There are inbound messages to process.
			tcTimers.notifyMessageActivity();
		}
		
		
				
		/**
		 * Indicate that an outbound message is available for processing, and that it's message priority and the depth of the outbound sending queue.)
		 * @param totalNumberOfOutboundMessages The current number of messages waiting to the sent upstream on the outbound sending queue
		 * @param highestMessagePriority The priority of the highest priority message in the outbound sending queue
		 * @return the currentState 
		 * @throws TCException
		 */
		public synchronized TCState notifyOutboundMessageAvailable( long totalNumberOfOutboundMessages,  int highestMessagePriority)
			throws TCException {
			mlogger.finer(
				CLASS_NAME,
				"notifyOutboundMessageAvailable", "17103", new Object[] {new Integer(highestMessagePriority), new Long(totalNumberOfOutboundMessages)});

			checkStarted("notifyOutboundMessageAvailable()");

			
			// Reset the policy idle timer
			if ( currentState.getLevel() != TCState.DISCONNECTED) { // Only if the user hasn't turned off TCM
				tcTimers.notifyMessageActivity();
			}
			
			setOutboundMessageState(totalNumberOfOutboundMessages, highestMessagePriority);
			
			updateState();
			// Making a message available can only drive a logical connect. Sending a message, in
			// notifyOutboundMessageSent, can only drive a logical disconnect.
			updateLogicalConnect();

			return currentState;
		}
				
		
		/**
		 * Notify that a message has been sent - indicate that a message has been upstreamed,( and it's message priority and the depth of the outbound sending queue.)
		 * @param totalNumberOfOutboundMessages  
		 * @param highestMessagePriority
		 * @return the currentState
		 * @throws TCException
		 */
		public synchronized TCState notifyOutboundMessageSent( long totalNumberOfOutboundMessages, int highestMessagePriority ) 
			throws TCException {
			
			mlogger.finer(
				CLASS_NAME,
				"notifyOutboundMessageSent", "17102",new Object[] {new Integer(highestMessagePriority), new Long(totalNumberOfOutboundMessages)  });
			
			checkStarted("notifyOutboundMessageSent()");
			
			// Reset the policy idle timer
			tcTimers.notifyMessageActivity();
			
			setOutboundMessageState(totalNumberOfOutboundMessages, highestMessagePriority);
			
			updateState();
			updateLogicalDisconnect();
			
			return currentState;
		}
		


		/**
		 * determine whether the policy boundaries are breached for the outbound 
		 * @param totalNumberOfOutboundMessages 
		 * @param highestMessagePriority 
		 */
		private void setOutboundMessageState(long totalNumberOfOutboundMessages, int highestMessagePriority) {
	
			// The priority override has hysteresis. At or above the high watermark it becomes
			// InOut. At or below the low watermark, an existing InOut override is lowered to
			// InOnly. Between the two watermarks it is left as it was. For example, with high 8
			// and low 3, priority 9 gives InOut, then 5 keeps InOut, then 2 gives InOnly.
			if (policy.isPriorityRequired()) {
				if (highestMessagePriority >= policy.getMessagePriorityHighWatermark()) {	
					policyOverrideStatePriority = policyOverrideStateInOut;
				} else if (highestMessagePriority <= policy.getMessagePriorityLowWatermark()) {
					if (isStateAtLevel(policyOverrideStatePriority, TCState.INBOUND_OUTBOUND_FLOWS)) { // is there an override in place imposed by priority?
						policyOverrideStatePriority = policyOverrideStateInOnly; // then it is set to in only instead
					}
				} 
			}
				
			if (policy.isVolumeRequired()) {
				if (totalNumberOfOutboundMessages >= policy.getMessageVolumeHighWatermark()) {
					policyOverrideStateVolume = policyOverrideStateInOut;
				} else if (totalNumberOfOutboundMessages <= policy.getMessageVolumeLowWatermark()) {
					// The low watermark only lowers an override that is already at level 2. After
					// the overrides have been cleared, a small queue raises nothing.
					if (isStateAtLevel(policyOverrideStateVolume, TCState.INBOUND_OUTBOUND_FLOWS)) { // is there an override in place imposed by volume?
						policyOverrideStateVolume = policyOverrideStateInOnly; // then it is set to in only instead
					}
				} 
			}
			
			// Level 2 from either source wins over level 1. When neither source is at level 1 or
			// 2, policyOverrideStateCurrent is left unchanged rather than cleared. Only the timer
			// handlers set it back to null.
			if ((isStateAtLevel(policyOverrideStatePriority, TCState.INBOUND_OUTBOUND_FLOWS)) || (isStateAtLevel(policyOverrideStateVolume, TCState.INBOUND_OUTBOUND_FLOWS))) {
				policyOverrideStateCurrent = policyOverrideStateInOut;
			} else if ((isStateAtLevel(policyOverrideStatePriority, TCState.INBOUND_ONLY_FLOWS)) || (isStateAtLevel(policyOverrideStateVolume, TCState.INBOUND_ONLY_FLOWS))) {
				policyOverrideStateCurrent = policyOverrideStateInOnly;
			}

		}
		


		/**
		 * Start the connection manager state machine
		 * 
		 * This is the first method call that should be made.
		 * 
		 * Calling start resets any current state
		 */
		public synchronized TCState start(TCPolicy tcPolicy,
						   				 long outboundSendingQueueMaxSize,
						   				 int outboundSendingQueuePriority) throws TCException {
			
			// A second start without an intervening stop throws the started exception.
			checkStopped( "start()");
			
			// Both flags are false while start runs, so checkStarted and checkStopped both reject
			// calls until setup completes.
			isStarted = false;
			isStopped = false;
			
			// Trace
			
			mlogger.fine(CLASS_NAME,"start", "17111", new Object[] {
					(null == tcPolicy ? "null (using default, 'AlwaysConnected')" : tcPolicy.getName()),
					String.valueOf(outboundSendingQueueMaxSize),
					String.valueOf(outboundSendingQueuePriority) });

			// Initialise the state variables to the safe condition of:
			// OFF idle limits undefined
			if ( null == tcPolicy) { // Use a default policy -- AlwaysConnected
				policy = TCPolicy.createAlwaysConnected(Constants.CONNECTION_RETRY_INTERVAL_DEFAULT, 
						                               Constants.CONNECTION_RETRY_DURATION_DEFAULT);
			} else { // Use the supplied policy
				policy = tcPolicy;
			}
			
			// This placeholder at level 0 gives the first updateState a non-null oldState to
			// compare with. It also means start reports a logical connect only when the resulting
			// level is 2.
			currentState = new TCState(TCState.DISCONNECTED, Constants.UNSET, Constants.UNSET);
			defaultState = null;
			policyOverrideStateCurrent = null;
			policyOverrideStatePriority = null;
			policyOverrideStateVolume = null;
			policyOverrideStateInOut = null;
			policyOverrideStateInOnly = null;
			manualOverrideState = null;
			
			// Set the default connection retry settings
			if ( wantsConnectionRetryTimers ) {
				tcTimers.setPolicyConnectionRetry(policy.getConnectionRetryInterval(),
												  policy.getConnectionRetryDuration());
			}
				
			// Setup the override policies(s)
			int policyType = policy.getType();
			
			if ( policyType == TCPolicy.POLICY_TYPE_CALENDAR ||
				 policyType == TCPolicy.POLICY_TYPE_MESSAGE_BASED) {
				
				policyOverrideStateInOut = new TCState(TCState.INBOUND_OUTBOUND_FLOWS,
													   policy.getConnectionRetryInterval(),
													   policy.getConnectionRetryDuration());
				
				policyOverrideStateInOnly = new TCState(TCState.INBOUND_ONLY_FLOWS,
													   policy.getConnectionRetryInterval(),
													   policy.getConnectionRetryDuration());
				// This must follow the creation of the InOut and InOnly states above. Otherwise
				// the initial queue size and priority would set the overrides to null. Policy type
				// 4 skips this, so it has no InOnly state and no initial message-based override.
				setOutboundMessageState(outboundSendingQueueMaxSize, outboundSendingQueuePriority);
			} else if ( policyType == TCPolicy.POLICY_TYPE_TARIFF_BASED ) {
				policyOverrideStateInOut = new TCState(TCState.INBOUND_OUTBOUND_FLOWS,
													   policy.getConnectionRetryInterval(),
													   policy.getConnectionRetryDuration());
			}

			// Setup the default override states
			if ( policyType == TCPolicy.POLICY_TYPE_ALWAYS_CONNECTED ) {
				
				// Type 0 defaults to level 2 with no idle, duration or reconnection timers. Types
				// 1, 3 and 4 default to level 0 and rely on timers to raise the level. Type 2
				// defaults to level 0 with no timers.
				defaultState = new TCState(TCState.INBOUND_OUTBOUND_FLOWS,
										   policy.getConnectionRetryInterval(),
										   policy.getConnectionRetryDuration());
				
			} else if ( policyType == TCPolicy.POLICY_TYPE_CALENDAR ||
				        policyType == TCPolicy.POLICY_TYPE_MESSAGE_BASED ||
				        policyType == TCPolicy.POLICY_TYPE_TARIFF_BASED  ) {
				
				defaultState = new TCState(TCState.DISCONNECTED,
										   policy.getConnectionRetryInterval(),
										   policy.getConnectionRetryDuration());
					
				if (policyType == TCPolicy.POLICY_TYPE_CALENDAR) {
					tcTimers.setConnectionStartTime(policy.getConnectDaysOfWeek(),
												    policy.getConnectHours(),
												    policy.getConnectMinutes());
				} else 	if (policyType == TCPolicy.POLICY_TYPE_MESSAGE_BASED || policyType == TCPolicy.POLICY_TYPE_TARIFF_BASED) {
						tcTimers.setReconnectionInterval(policy.getConnectionDelay());
				} 
				tcTimers.setPolicyIdleTimeoutSeconds(policy.getIdleTimeout());
				tcTimers.setConnectionDuration(policy.getMaximumConnectionDuration());
				
			} else if ( policyType == TCPolicy.POLICY_TYPE_MANUAL ) {
				defaultState = new TCState(TCState.DISCONNECTED,
						   policy.getConnectionRetryInterval(),
						   policy.getConnectionRetryDuration());
			}
			
			// isStarted is set only after the timers are started. The timer handlers check
			// isStarted, so events arriving earlier are ignored.
			tcTimers.start();				
			isStarted = true;
			
			updateState();
			updateLogicalConnect();
			
			// Return the state so the caller knows what action to take.
			return currentState;
		}	

		
		/**
		 * Stop the connection manager state machine and reset its state.
		 * 
		 * Calling stop cancels the timer events
		 */
		public synchronized void stop() {
			
			// Clearing isStarted first means a timer handler that was waiting on this lock finds
			// the manager not started and does nothing. isStopped is set last, so start is
			// accepted only after the reset is complete.
			isStarted = false;
			tcTimers.stop();	
			
			// reinitialise state variables from start
			currentState = null;
			defaultState = null;
			policyOverrideStateCurrent = null;
			policyOverrideStatePriority = null;
			policyOverrideStateVolume = null;
			policyOverrideStateInOut = null;
			policyOverrideStateInOnly = null;
			manualOverrideState = null;
			isStopped = true;
		}

		


		
		/**
		* Clear manual overrides. Note: This does not cancel message priority or volume override.
		* @return TCState with override equivalent to current message priority and depth of outbound messaging queue.
		*/
		public synchronized TCState transmitAsPolicy() throws TCException {

			mlogger.finer(
				CLASS_NAME,
				"transmitAsPolicy", "17118");
			
			checkStarted("transmitAsPolicy()");
		
			tcTimers.notifyTransmitAsPolicy();
			
			manualOverrideState = null;
			
			updateState();
			// Removing the manual override can move the level either up or down, so both
			// transitions are checked.
			updateLogicalConnect();
			updateLogicalDisconnect();
		
			return currentState;
		}
			
		
		/**
		 * Start the connection, by manual override with connected at level 2
		 * with a retry interval of 30 and a retry duration of -2.
		 */
		public synchronized TCState transmitStart() throws TCException {

			mlogger.finer(
				CLASS_NAME,
				"transmitStart", "17112");

			checkStarted("transmitStart()");

			tcTimers.notifyTransmitStart();
			
			// Setup the override state
			manualOverrideState = new TCState( TCState.INBOUND_OUTBOUND_FLOWS,
										       Constants.CONNECTION_RETRY_INTERVAL_DEFAULT,
										       Constants.CONNECTION_RETRY_DURATION_DEFAULT);
			
			updateState();
			updateLogicalConnect();
			
			// Return the state
			return currentState;
		}
		

		/**
		 * Start the connection
		 */
		public synchronized TCState transmitStart(int connectionRetryInterval,
						                          int connectionRetryDuration, 
						                          int idleTimeout) throws TCException{

			mlogger.finer(
				CLASS_NAME,
				"transmitStart", "17101", new Object[] { new Integer( connectionRetryDuration ), new Integer( connectionRetryInterval ), new Integer( idleTimeout) });

			checkStarted("transmitStart(retryInterval, retryDuration, idleTimeout)");
	
			
			tcTimers.notifyTransmitStart(connectionRetryInterval,
										        connectionRetryDuration, 
										        idleTimeout);
			
			
			// Setup the override state
			manualOverrideState = new TCState( TCState.INBOUND_OUTBOUND_FLOWS,
										       connectionRetryInterval,
										       connectionRetryDuration);
	
			
			updateState();
			updateLogicalConnect();
			
			// Return the state to the caller
			return currentState;
		}
	

	
		/**
		 * Stop the connection
		 */
		public synchronized TCState transmitStop() throws TCException {

			mlogger.finer(
				CLASS_NAME,
				"transmitStop", "17119");

			checkStarted("transmitStop()");
			
			tcTimers.notifyTransmitStop();
			
			// Setup the override state
			manualOverrideState = new TCState( TCState.DISCONNECTED,
										       Constants.CONNECTION_RETRY_INTERVAL_DEFAULT,
										       Constants.CONNECTION_RETRY_DURATION_DEFAULT);
			
			updateState();
			updateLogicalDisconnect();

			return currentState;
		}



		
		/**
		 * Update the state associated with the logical connection
		 */
		private void updateLogicalConnect() throws TCException   {
			// This notifies the timers only when the level moves into 2 from some other level, so
			// repeated calls at level 2 do nothing. For example, with policy type 0 the
			// placeholder level 0 set in start becomes the default level 2, so start itself
			// triggers the first logical connect.
			if ( oldState.getLevel() != TCState.INBOUND_OUTBOUND_FLOWS && currentState.getLevel() == TCState.INBOUND_OUTBOUND_FLOWS) {
				tcTimers.notifyLogicalConnect();
			}
		}
	
		
		/**
		 * Update the state associated with the logical disconnect operation
		 */
		private void updateLogicalDisconnect()  {
			// This notifies the timers only when the level moves into 0 from some non-zero level.
			// A start whose default is level 0 moves from the level 0 placeholder to level 0, so
			// it triggers nothing here.
			if ( oldState.getLevel() != TCState.DISCONNECTED && currentState.getLevel() == TCState.DISCONNECTED) {
				tcTimers.notifyLogicalDisconnect();
			}
		}
	
		
		/**
		 * Compute the state from the default and the currently active override
		 * if any
		 */
		private void updateState() {
			

			// Record the previous state before recomputing it. callbackTimerEvent,
			// updateLogicalConnect and updateLogicalDisconnect all compare oldState with
			// currentState, so updateState must run before any of them. The manual override takes
			// precedence over the policy override, which takes precedence over the default.
			oldState = currentState;
			
			if ( null != manualOverrideState ) {
				currentState = manualOverrideState;
			} else if ( null != policyOverrideStateCurrent ) {
				currentState = policyOverrideStateCurrent;
			} else {
				currentState = defaultState;
			}
			
		
		}
	
	
		// Diagnostics 
		
		/**
		 * Stream the state snapshot.
		 */
		public void writeStateSnapshot(Writer stream, int indentDepth, String indent) throws IOException {

			final String  XML_TAG_NAME_TRANSMISSION_CONTROL = "transmission-control";
			XMLWriter transXML = new XMLWriter(stream, indentDepth, indent, XML_TAG_NAME_TRANSMISSION_CONTROL);
			
			transXML.tagStart();
			
			try {	
				/* Add booleans */
				transXML.item("wantsConnectionRetryTimers", String.valueOf(wantsConnectionRetryTimers));
				transXML.item("isStarted", String.valueOf(isStarted));
				transXML.item("isStopped", String.valueOf(isStopped));
				
				/* Add TCState'd */
				transXML.item("currentState", stateToString(currentState));
				transXML.item("oldState", stateToString(oldState));
				transXML.item("defaultState", stateToString(defaultState));
				transXML.item("manualOverrideState", stateToString(manualOverrideState));
				transXML.item("policyOverrideStateCurrent", stateToString(policyOverrideStateCurrent));
				transXML.item("policyOverrideStatePriority", stateToString(policyOverrideStatePriority));
				transXML.item("policyOverrideStateVolume", stateToString(policyOverrideStateVolume));
				
				transXML.item("policyOverrideStateInOut", stateToString(policyOverrideStateInOut));
				transXML.item("policyOverrideStateInOnly", stateToString(policyOverrideStateInOnly));
				

				if ( null == policy ) {
					transXML.item("connection-policy", "null");
				} else {
					
					final String  XML_TAG_NAME_MANAGED_CONNECTION_POLICY = "connection-policy";
					// The policy element is written one level deeper, inside the
					// transmission-control element.
					XMLWriter connPolXML = new XMLWriter(stream, indentDepth+1, indent, XML_TAG_NAME_MANAGED_CONNECTION_POLICY);
					int type = policy.getType();
					
					String name = policy.getName();

					connPolXML.tagStart("name=\"" + name + "\"");
					
					try {
						//		Add policy details which are common across types of connection policy:
						connPolXML.item("connection-retry-duration", String.valueOf(policy.getConnectionRetryDuration()));
						connPolXML.item("connection-retry-interval", String.valueOf(policy.getConnectionRetryInterval()));
						
						if (type == TCPolicy.POLICY_TYPE_CALENDAR || type == TCPolicy.POLICY_TYPE_MESSAGE_BASED
								|| type== TCPolicy.POLICY_TYPE_TARIFF_BASED) {
							//		Add connection policy details not required for Default On/Off policies
							connPolXML.item("idle-time-out", String.valueOf(policy.getIdleTimeout()));
							connPolXML.item("maximum-connection-duration", String.valueOf(policy.getMaximumConnectionDuration()));			
						}

						if (type == TCPolicy.POLICY_TYPE_CALENDAR || type == TCPolicy.POLICY_TYPE_MESSAGE_BASED) {
							//		Add connection policy details not required for Default On/Off/Immediate policies
							connPolXML.item("message-priority-high-watermark", String.valueOf(policy.getMessagePriorityHighWatermark()));
							connPolXML.item("message-priority-low-watermark", String.valueOf(policy.getMessagePriorityLowWatermark()));
							connPolXML.item("messsage-volume-high-watermark", String.valueOf(policy.getMessageVolumeHighWatermark()));
							connPolXML.item("messsage-volume-low-watermark", String.valueOf(policy.getMessageVolumeLowWatermark()));
						}
						
						if (type == TCPolicy.POLICY_TYPE_CALENDAR) {
							//		Add policy details which aren't required for Always Connected, Default On/Off/Immediate policies:
							connPolXML.item("connect-days-of-week", intArrayToString( policy.getConnectDaysOfWeek() ) );
							connPolXML.item("connect-hours", intArrayToString(policy.getConnectHours()));
							connPolXML.item("connect-minutes", intArrayToString( policy.getConnectMinutes() ) );
						}
						
						if (type == TCPolicy.POLICY_TYPE_MESSAGE_BASED || type == TCPolicy.POLICY_TYPE_TARIFF_BASED) {
							//		Add connection policy details not required for Default On/Off policy types
							connPolXML.item("connection-delay", String.valueOf(policy.getConnectionDelay()));	
						}
						
					} catch (RuntimeException ex) {
						connPolXML.error(ex);
					}
					
					connPolXML.tagEnd();

				}
				
			} catch (RuntimeException ex) {
				transXML.error(ex);
			}

			transXML.tagEnd();			
			
		}
		
		/**
		 * This joins the values with commas. For example, {1, 3, 5} gives "1,3,5". An empty array
		 * or a null array throws a RuntimeException, which the snapshot's catch writes as an
		 * error.
		 */
		private static String intArrayToString(int[] array) {
	        StringBuffer sb = new StringBuffer();
	        for(int i = 0;i<array.length - 1;i++) {
	            sb.append(array[i]);
	            sb.append(","); 
	        }
	        sb.append(array[array.length - 1]);
	        return sb.toString();
		}
		


		/**
		 * A null state is never at any level.
		 */
		private static boolean isStateAtLevel(TCState state, int level) {
			return (null != state) && (state.getLevel() == level);
		}
		
		
		private static String stateToString(TCState state) {
			return (null == state) ? "null" : state.toString();
		}
		

	}
