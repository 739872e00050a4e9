package com.ibm.micro.internal.tc.component.impl;

import com.ibm.micro.internal.tc.Constants;
import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.component.EventHandler;
import com.ibm.micro.internal.tc.component.EventTimer;
import com.ibm.micro.internal.tc.component.RulesEngine;
import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.internal.tc.events.ManualControlEvent;
import com.ibm.micro.internal.tc.events.ManualTransmitAsPolicyEvent;
import com.ibm.micro.internal.tc.events.ManualTransmitStartEvent;
import com.ibm.micro.internal.tc.events.ManualTransmitStopEvent;
import com.ibm.micro.internal.tc.events.MessageEvent;
import com.ibm.micro.internal.tc.events.MessageReceivedEvent;
import com.ibm.micro.internal.tc.events.MessageSentEvent;
import com.ibm.micro.internal.tc.events.MessageToSendEvent;
import com.ibm.micro.internal.tc.events.PhysicalConnectionEvent;
import com.ibm.micro.internal.tc.events.TimerConnectionDurationOverEvent;
import com.ibm.micro.internal.tc.events.TimerConnectionStartEvent;
import com.ibm.micro.internal.tc.events.TimerEvent;
import com.ibm.micro.internal.tc.events.TimerIdleTimeoutEvent;
import com.ibm.micro.internal.tc.events.TimerReconnectionIntervalEvent;
import com.ibm.micro.internal.tc.events.TransmissionControlEvent;
import com.ibm.micro.internal.tc.events.TransmissionStateEvent;
import com.ibm.micro.internal.tc.exceptions.TransmissionStateEventUnexpectedException;
import com.ibm.micro.internal.tc.exceptions.UnrecognisedSubClassException;
import com.ibm.micro.logging.Logger;

/**
 * Handles events that relate to the current client state.
 *
 */
public class EventHandlerImpl implements EventHandler {
	
	/**
	 * The fully qualified class name is passed as the source on every trace call.
	 */
	private static final String CLASS_NAME = "com.ibm.micro.internal.tc.component.impl.EventHandlerImpl";

    private Logger logger;
	
	private State state;
	private RulesEngine rulesEngine;
	private EventTimer eventTimer;
	private boolean isStarted;
	
	/** 
	 * Creates an EventHandler instance.
	 * @param state the state of the client
	 * @param rulesEngine the business object that decides when to connect/disconnect
	 * @param eventTimer the component that creates timer events
	 */
	public EventHandlerImpl(State state, RulesEngine rulesEngine, EventTimer eventTimer) {
		// Only the references are stored. initialise must run before the first handleEvent,
		// because handleEvent writes a trace entry even when the handler is not started.
		this.state = state;
		this.rulesEngine = rulesEngine;
		this.eventTimer = eventTimer;
	}
	
	/**
	 * Initialises the EventHandler.
	 */
	public void initialise(Logger logger) throws TransmissionControlException {
		/* Save the logger */
		this.logger = logger;
	}
	
	/**
	 * Receives all events  that the Transmission Control component can receive.
	 */
	public synchronized void handleEvent(TransmissionControlEvent event) throws TransmissionControlException {
		String METHOD_NAME = "handleEvent";

		// The trace is written before the started check, so events dropped while stopped still
		// appear in the trace.
		logger.finer(CLASS_NAME, METHOD_NAME, "17000",
				new Object[] {event.getClass().getName(),new Boolean(isStarted)});
		
		// Events that arrive before start() or after stop() are discarded, not queued. This method
		// and start/stop share the instance lock, so a stop waits for any event already in
		// progress.
		if (!isStarted) {
			return;
		}
			
		// Each family is matched first and then its known subtypes. A new event subclass needs its
		// own branch here, or it reaches the matching throw.
		if (event instanceof ManualControlEvent) {
			if (event instanceof ManualTransmitStartEvent) {
				handleManualTransmitStartEvent((ManualTransmitStartEvent) event);
			} else if (event instanceof ManualTransmitStopEvent) {
				handleManualTransmitStopEvent((ManualTransmitStopEvent) event);
			} else if (event instanceof ManualTransmitAsPolicyEvent) {
				handleManualTransmitAsPolicyEvent((ManualTransmitAsPolicyEvent) event);
			} else {
				throw new UnrecognisedSubClassException(event.getClass().getName(), ManualControlEvent.class.getName());
			}
		} else if (event instanceof MessageEvent) {
			if (event instanceof MessageReceivedEvent) {
				handleMessageReceivedEvent((MessageReceivedEvent) event);
			} else if (event instanceof MessageToSendEvent) {
				handleMessageToSendEvent((MessageToSendEvent) event);
			} else if (event instanceof MessageSentEvent) {
				handleMessageSentEvent((MessageSentEvent) event);
			} else {			
				throw new UnrecognisedSubClassException(event.getClass().getName(), MessageEvent.class.getName());
			}
		} else if (event instanceof PhysicalConnectionEvent) {
			handlePhysicalConnectionEvent((PhysicalConnectionEvent) event);
		} else if (event instanceof TimerEvent) {
			if (event instanceof TimerConnectionDurationOverEvent) {
				handleTimerConnectionDurationOverEvent((TimerConnectionDurationOverEvent) event);
			} else if (event instanceof TimerConnectionStartEvent) {
				handleTimerConnectionStartEvent((TimerConnectionStartEvent) event);
			} else if (event instanceof TimerIdleTimeoutEvent) {
				handleTimerIdleTimeoutEvent((TimerIdleTimeoutEvent) event);
			} else if (event instanceof TimerReconnectionIntervalEvent) {
				handleTimerReconnectionIntervalEvent((TimerReconnectionIntervalEvent) event);
			} else {
				throw new UnrecognisedSubClassException(event.getClass().getName(), TimerEvent.class.getName());
			}
		} else if (event instanceof TransmissionStateEvent) {
			// Transmission state events are produced by the rules engine for its listeners.
			// Receiving one here is an error, and it is reported with the event's retry values.
			final TransmissionStateEvent tsEvent = (TransmissionStateEvent) event;
			throw new TransmissionStateEventUnexpectedException(tsEvent.getRetryInterval(), tsEvent.getRetryDuration());
		} else {
			throw new UnrecognisedSubClassException(event.getClass().getName(), TransmissionControlEvent.class.getName());
		}
	}
	
	
	
	/** 
	 * Mark the state as if to indicate that the manual override is asked to be reset i.e. acted as per-policy
	 * @param mtapEvent the corresponding manual override event
	 */
	private void handleManualTransmitAsPolicyEvent(ManualTransmitAsPolicyEvent mtapEvent) throws TransmissionControlException {	
		
		/* Update the state */
		state.setManualOverride(State.MANUAL_TRANSMIT_AS_POLICY);
		
		/* Fire the state change event */
		stateUpdated();
		
		/* Cancel any existing manual override timer */
		eventTimer.cancelTimerManualIdleTimeout();
	}
	
	/** 
	 * Turn on logical connection.
	 * @param mtsEvent the corresponding manual override event
	 */
	private void handleManualTransmitStartEvent(ManualTransmitStartEvent mtsEvent) throws TransmissionControlException {	

		/* Trace */
		logger.finer(CLASS_NAME,"handleManualTransmitStartEvent", "17001", 
				new Object[]{
						new Integer(mtsEvent.getRetryDurationMinutes()),
						new Integer(mtsEvent.getRetryIntervalSeconds()),
						new Integer(mtsEvent.getIdleTimeoutSeconds())
					});		
		
		/* Switch the manual override on */
		state.setManualOverride(State.MANUAL_TRANSMIT_START);
		// The retry values and idle timeout are stored before stateUpdated, so the rules engine
		// evaluates them together with the override flag.
		state.setManualOverrideConnectionRetryDuration(mtsEvent.getRetryDurationMinutes());
		state.setManualOverrideConnectionRetryInterval(mtsEvent.getRetryIntervalSeconds());
		int idleTimeout = mtsEvent.getIdleTimeoutSeconds();
		state.setManualOverrideIdleTimeout(idleTimeout); 
				
		/* Fire the state change event */
		stateUpdated();
		
		/* Schedule any required manual override shutdown.
		 * Note: if -1 then no timer needs to be started */
		if (Constants.IDLE_TIMEOUT_NEVER == idleTimeout) {
			// An idle timeout of -1 means no timer. Any timer left from an earlier start is
			// cancelled so it cannot end this override.
			eventTimer.cancelTimerManualIdleTimeout();			
		} else {
			// This replaces the earlier idle timer with one for the new timeout.
			eventTimer.scheduleTimerManualIdleTimeout(idleTimeout);			
		}		
	}
		
	/** 
	 * Turn off logical connection.
	 * 
	 * @param mtsEvent the corresponding manual override event
	 */
	private void handleManualTransmitStopEvent(ManualTransmitStopEvent mtsEvent) throws TransmissionControlException {	
				
		/* Switch the manual override off */
		state.setManualOverride(State.MANUAL_TRANSMIT_STOP);
		
		/* Fire the state change event */
		stateUpdated();
		
		/* Stop any existing timer */
		eventTimer.cancelTimerManualIdleTimeout();			

	}

	/**
	 * Records that a message has been received
	 * 
	 * @param mrEvent the corresponding received message event
	 */
	private void handleMessageReceivedEvent(MessageReceivedEvent mrEvent) throws TransmissionControlException {	
		// Only the timer is told; received messages do not change the state or trigger a rules
		// evaluation.
		eventTimer.notifyMessageReceivedEvent();
	}
	
	
	/** 
	 * One less outbound message to send
	 * @param msEvent the corresponding MessageSent event
	 */
	private void handleMessageSentEvent(MessageSentEvent msEvent) throws TransmissionControlException {		
		// The count is derived from the state and not from the event. With 3 pending, a sent event
		// gives 2 and the timer is not told; a later one at 1 gives 0 and the timer is told.
		int totalNumberOfOutboundMessages = state.getTotalNumberOfOutboundMessages()-1;
		
		/* Trace */
		logger.finer(CLASS_NAME,"handleMessageSentEvent", "17002", 
				new Object[]{
						new Integer(msEvent.getHighestMessagePriority()),
						new Integer(totalNumberOfOutboundMessages)
					});		
		
		/* Update the state */
		state.setMaxMessagePriority(msEvent.getHighestMessagePriority());
		// The maximum priority is replaced by the event's value, not compared with the stored one.
		state.setTotalNumberOfOutboundMessages(totalNumberOfOutboundMessages);
		
		/* Fire the state change event */
		stateUpdated();
		
		/* Note if there are no outbound messages to send */
		if (0 == totalNumberOfOutboundMessages) {
			// Only an exact 0 reaches the timer.
			eventTimer.notifyNoOutboundMessages();			
		}
	}
	
	

	/** 
	 * One more outbound message to send.
	 * @param mtsEvent the corresponding MessageToSend event
	 */
	private void handleMessageToSendEvent(MessageToSendEvent mtsEvent) throws TransmissionControlException {	
		int totalNumberOfOutboundMessages = state.getTotalNumberOfOutboundMessages()+1;
		
		/* Trace */
		logger.finer(CLASS_NAME,"handleMessageToSendEvent", "17003", 
				new Object[]{
						new Integer(mtsEvent.getHighestMessagePriority()),
						new Integer(totalNumberOfOutboundMessages)
					});		
		
		/* Update the state */
		state.setMaxMessagePriority(mtsEvent.getHighestMessagePriority());
		state.setTotalNumberOfOutboundMessages(totalNumberOfOutboundMessages);
		
		/* Fire the state change event */
		stateUpdated();
		
		/* Tell the timer that a message is waiting to be sent */
		eventTimer.notifyMessageToSendEvent();
		
	}
	
	
	/**
	 * Physical connection has changed state.
	 * @param pcEvent the corresponding physical connection event
	 */
	private void handlePhysicalConnectionEvent(PhysicalConnectionEvent pcEvent) throws TransmissionControlException {	
		
		/* Trace */
		logger.finer(CLASS_NAME,"handlePhysicalConnectionEvent", "17004", new Object[]{new Boolean(pcEvent.isConnected())});
		
		/* Update the state */
		state.setPhysicallyConnected(pcEvent.isConnected());
		
		/* Fire the state change event */
		stateUpdated();
	}
	
	
	/**
	 * Connection duration is over.
	 * @param cdotEvent the corresponding connection duration over event
	 */
	private void handleTimerConnectionDurationOverEvent(TimerConnectionDurationOverEvent cdotEvent) throws TransmissionControlException {	
		
		/* Trace */
		logger.finer(CLASS_NAME,"handleTimerConnectionDurationOverEvent", "17005", new Object[]{new Integer(cdotEvent.getConnectionDurationOver())});
		
		/* Update the state */
		state.setConnectionDurationOver(cdotEvent.getConnectionDurationOver());
		
		/* Fire the state change event */
		stateUpdated();		
		
		/* Reset the state to indicate this is no longer fresh */
		state.setConnectionStartTimeDay(Constants.UNSET);
		// These resets run after stateUpdated, so the rules engine still saw the old start time
		// and interval in this evaluation. The cleared values are first seen at the next event.
		state.setConnectionStartTimeHour(Constants.UNSET);
		state.setConnectionStartTimeMinute(Constants.UNSET);
		state.setReconnectionInterval(Constants.UNSET);
				
	}
	
	
	/**
	 * Next connection start time has been calculated.
	 * @param cstEvent the corresponding connection start time event
	 */
	private void handleTimerConnectionStartEvent(TimerConnectionStartEvent cstEvent) throws TransmissionControlException {	
		
		/* Trace
		 * Note: we will report what we *hope* the times are after we've updated the State */
		logger.finer(CLASS_NAME,"handleTimerConnectionStartEvent", "17006", 
				new Object[]{
						new Integer(cstEvent.getConnectionStartTimeDay()),
						new Integer(cstEvent.getConnectionStartTimeHour()),
						new Integer(cstEvent.getConnectionStartTimeMinute())
					});
		
		/* Update the state */
		state.setConnectionStartTimeDay(cstEvent.getConnectionStartTimeDay());
		// The day, hour and minute are set together before one evaluation, so the rules never see
		// a partly updated start time.
		state.setConnectionStartTimeHour(cstEvent.getConnectionStartTimeHour());
		state.setConnectionStartTimeMinute(cstEvent.getConnectionStartTimeMinute());

		/* Fire the state change event */
		stateUpdated();
				
		/* Reset the state to indicate this is no longer fresh */
		state.setConnectionDurationOver(Constants.UNSET);
		// The cleared duration and idle values take effect from the next evaluation, not this one.
		state.setIdleTimeout(Constants.UNSET);		
	
	}
	
	/**
	 * Message idle timeout is over.
	 * @param itEvent the corresponding idle timeout event
	 */
	private void handleTimerIdleTimeoutEvent(TimerIdleTimeoutEvent itEvent) throws TransmissionControlException {	
		
		/* Trace */
		logger.finer(CLASS_NAME,"handleTimerIdleTimeoutEvent", "17007", new Object[]{new Integer(itEvent.getIdleTimeout())});
		
		/* Update the state */
		state.setIdleTimeout(itEvent.getIdleTimeout());
		
		/* Fire the state change event */
		stateUpdated();	
		
		/* Reset the state to indicate this is no longer fresh */
		state.setConnectionStartTimeDay(Constants.UNSET);
		// As in the duration-over handler, the start time and interval are cleared only after this
		// evaluation.
		state.setConnectionStartTimeHour(Constants.UNSET);
		state.setConnectionStartTimeMinute(Constants.UNSET);
		state.setReconnectionInterval(Constants.UNSET);		
	}
	
	
	/**
	 * Elapsed reconnection interval has been calculated.
	 * @param ritEvent the corresponding reconnection interval event
	 */
	private void handleTimerReconnectionIntervalEvent(TimerReconnectionIntervalEvent ritEvent) throws TransmissionControlException {	
		
		/* Trace */
		logger.finer(CLASS_NAME,"handleTimerReconnectionIntervalEvent", "17008", 
				new Object[]{new Integer(ritEvent.getReconnectionInterval())});
		
		/* Update the state */
		state.setReconnectionInterval(ritEvent.getReconnectionInterval());
		
		/* Fire the state change event */
		stateUpdated();
				
		/* Reset the state to indicate this is no longer fresh */
		state.setConnectionDurationOver(Constants.UNSET);
		// The duration and idle values seen by this evaluation are cleared afterwards, for the
		// next event.
		state.setIdleTimeout(Constants.UNSET);		
	
	}
	
	
	/**
	 * Handles an update to the State object
	 * @throws TransmissionControlException
	 */
	private void stateUpdated() throws TransmissionControlException {
		
		/* Note if the logicallyConnected state has changed */
		boolean wasLogicallyConnected = state.isLogicallyConnected();
		
		/* Tell the Rules Engine about the state update */
		rulesEngine.handleEvent(state);
		
		/* Notify the EventTimer if the logicallyConnected state has changed */
		if (wasLogicallyConnected != state.isLogicallyConnected()) {
			// The timer hears only real changes, and it gets the new value. Repeated evaluations
			// with the same outcome send nothing.
			eventTimer.notifyLogicallyConnectedChange(state.isLogicallyConnected());
		}

	}


	/**
	 * Starts the Event Handler
	 *
	 */
	public synchronized void start() {
		isStarted = true;
	}


	/**
	 * Stops the Event Handler
	 *
	 */
	public synchronized void stop() {
		isStarted = false;
	}
}
