package com.ibm.micro.internal.tc.component.impl;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.TransmissionControlListener;
import com.ibm.micro.internal.tc.component.RulesEngine;
import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.internal.tc.events.TransmissionControlEvent;
import com.ibm.micro.internal.tc.events.impl.TransmissionStateEventImpl;
import com.ibm.micro.internal.tc.exceptions.DispatcherStartException;
import com.ibm.micro.internal.tc.exceptions.TransmissionControlNotStartedException;
import com.ibm.micro.internal.tc.rules.ManagedConnectionRule;
import com.ibm.micro.logging.Logger;
import com.ibm.mqttdirect.core.Dispatcher;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages a rules engine and dispatches events
 *
 */
public class RulesEngineImpl implements RulesEngine,
		IProtocolHandler {

	/**
	 * The fully qualified class name is passed as the source on every trace call.
	 */
	private static final String CLASS_NAME = "com.ibm.micro.internal.tc.component.impl.RulesEngineImpl";
	
	private ManagedConnectionRule[] rules;
	
	CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
	
	boolean isStarted = false;
	boolean isFirstEvent = true;
	boolean isTransmit;
	int retryInterval = 0;
	int retryDuration = 0;

	IDispatcher dispatcher = null;
	
	Logger logger;
	String threadName;

	
	/**
	 * @param threadName the name given to the dispatcher thread
	 */
	public RulesEngineImpl(String threadName) {
		super();
		this.threadName = threadName;
	}
	
	
	
	/**
	 * Initialises the Rules Engine
	 *
	 */
	public void initialise(Logger logger) throws TransmissionControlException {
		/* Save the logger */
		this.logger = logger;		
	}

	/**
	 * Start the rules engine
	 */
	public void start() throws TransmissionControlException {
		try {

			// A restart stops the old dispatcher first, so only one dispatcher thread is running.
			if (dispatcher != null) {
				dispatcher.stopDispatcher();
			}

			dispatcher = new Dispatcher(logger, threadName);
			dispatcher.startDispatcher();

		} catch (MqttDirectException e) {

			// Throw a Dispatcher Start exception
			DispatcherStartException ex = new DispatcherStartException();
			// The dispatcher's exception is kept as the cause.
			ex.initCause(e);
			throw ex;
		}

		// The engine is marked started only after the dispatcher has started. If start fails,
		// isStarted keeps its earlier value.
		isStarted = true;
		
		return;
	}


	/**
	 * Stop the rules engine
	 */
	public void stop() throws TransmissionControlException {
		if (dispatcher != null) {

			try {
				dispatcher.stopDispatcher();
			} catch (MqttDirectException e) {

				// Throw a Dispatcher Start exception
				DispatcherStartException ex = new DispatcherStartException();
				ex.initCause(e);
				throw ex;

			}

			// The dispatcher is cleared only when it stopped without error. If stopping fails, the
			// field and isStarted are left unchanged.
			dispatcher = null;
		}
		
		isStarted = false;
		
		return;
	}


	/**
	 * Sets the rules that this engine will use
	 *
	 */
	public void setManagedConnectionRules(ManagedConnectionRule[] rules) {
		this.rules = rules;
		return;
	}


	/**
	 * Handles an Event from the EventHandler.
	 * @param state the state of the client
	 */
	public void handleEvent(State state) throws TransmissionControlException{
		final String METHOD_NAME = "handleEvent";

		// While stopped, evaluations are skipped and the state's logicallyConnected is not
		// touched.
		if (!isStarted) {
			logger.fine(CLASS_NAME,METHOD_NAME,"17009"); 
			return;
		}
		
		if (logger.isLoggable(7)) {
			logger.finest(CLASS_NAME,METHOD_NAME,"17087", new Object[]{state.toString()});
		}
		
		ManagedConnectionRule matchedRule = null;
		/* Work backwards through the rules; the last active rule in the array is used */
		for (int i = rules.length -1; i >= 0; i--) {
			ManagedConnectionRule rule = rules[i];
			
			/* See if this rule is active and is therefore also matched */
			boolean isActive = rule.isActive(state);
			logger.finest(CLASS_NAME,METHOD_NAME,"17010",new Object[]{new Integer(i), rule.getClass().getName(), new Boolean(isActive)});
			if (isActive && null == matchedRule) {
				matchedRule = rule;
			}
		}
		
		/* If nothing matched then do nothing */
		if (null != matchedRule) {
			logger.finer(CLASS_NAME,METHOD_NAME,"17011",new Object[]{matchedRule.getClass().getName()});
			setTransmissionState(state, matchedRule);
		}
	}


	/**
	 * Sets the transmission state for the state passed in
	 * @param state the client's state
	 * @param rule the matched rule
	 */
	private void setTransmissionState(State state, ManagedConnectionRule rule) {
		final String METHOD_NAME = "setTransmissionState";

		boolean ruleIndicator = rule.isConnected(state);
		
		//if the transmission state has changed we need to inform
		//the listeners
		if (isFirstEvent || 
			(isTransmit != ruleIndicator) ||
			(retryInterval != rule.getConnectionRetryInterval()) ||
			(retryDuration != rule.getConnectionRetryDuration()) ) {

			isFirstEvent = false;
			
			/* Retrieve the retry values */
			isTransmit = ruleIndicator;
			retryInterval = rule.getConnectionRetryInterval();
			retryDuration = rule.getConnectionRetryDuration();

			/* Store the connection state in the client state */
			state.setLogicallyConnected(isTransmit);

			logger.fine(CLASS_NAME, METHOD_NAME, "17012",
					new Object[] { new Boolean(isTransmit)});

			/* Dispatch the event */
			if (!listeners.isEmpty() && (dispatcher != null)) {
				TransmissionStateEventImpl event = new TransmissionStateEventImpl(
						isTransmit, rule.getConnectionRetryInterval(),
						rule.getConnectionRetryDuration());
				Packet p = new Packet();
				p.setCompletionToken(event);
				// The token must be the event, because handleReceive casts it back to one.
				dispatcher.dispatchReceive(this, this, p);
			}
		}
	}


	/**
	 * Registers a TransmissionControlListener to receive Transmission State Events
	 * @param listener an implementation of a TransmissionControlListener
	 */
	public void registerTransmissionControlListener(TransmissionControlListener listener) {
		// A duplicate registration is ignored. A new listener gets an event with the current
		// values, but only while a dispatcher exists.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			//send the TransmissionStateEvent for the state the rules engine is in
			if (dispatcher != null) {
				Packet p = new Packet();
				p.setCompletionToken(listener);
				// The token is the listener, because handleSend casts it back to one.
				dispatcher.dispatchSend(this, this, p);
			}
		}
	}


	/**
	 * Removes a TransmissionControlListener
	 * @param listener the listener to remove
	 */
	public void removeTransmissionControlListener(TransmissionControlListener listener) {
		listeners.remove(listener);
	}


	/**
	 * @return the isTransmit
	 */
	public boolean isTransmit() throws TransmissionControlException {
		// Before start the value has not been set by any rule, so the read is refused.
		if (!isStarted) {
			throw new TransmissionControlNotStartedException();
		}
		
		return isTransmit;
	}

	public String getName() {
		return this.getClass().getName();
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.mqttdirect.core.IProtocolHandler#handleReceive(com.ibm.mqttdirect.core.IProtocolHandler, com.ibm.mqttdirect.core.Packet)
	 */
	public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException {
		TransmissionControlEvent tce = (TransmissionControlEvent) packet.getCompletionToken();
		
		Iterator iterator = listeners.iterator();
		
		while (iterator.hasNext()) {			
			TransmissionControlListener listener = (TransmissionControlListener) iterator.next();
			// A failing listener is logged and the rest are still called. Only
			// TransmissionControlException is caught.
			try {
				listener.handleEvent(tce);
			} catch (TransmissionControlException e) {
				logger.ffdc(CLASS_NAME,"handleReceive",e,false);
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.mqttdirect.core.IProtocolHandler#handleSend(com.ibm.mqttdirect.core.IProtocolHandler, com.ibm.mqttdirect.core.Packet)
	 */
	public void handleSend(IProtocolHandler source, Packet packet) throws MqttDirectException {
		TransmissionControlListener tcl = (TransmissionControlListener) packet.getCompletionToken();
		// The fields are read when the dispatcher runs this, so the values may be newer than they
		// were at registration.
		TransmissionStateEventImpl event = new TransmissionStateEventImpl(isTransmit, retryInterval, retryDuration);
		try {
			tcl.handleEvent(event);
		} catch (TransmissionControlException e) {
			logger.ffdc(CLASS_NAME,"handleSend",e,false);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.mqttdirect.core.IProtocolHandler#handleTimeOut(long, int, java.lang.Object)
	 */
	public void handleTimeOut(long time, int timerID, Object completionToken) throws MqttDirectException {
		// Not used
	}

	/* (non-Javadoc)
	 * @see com.ibm.mqttdirect.core.IProtocolHandler#shutdownReceive(com.ibm.mqttdirect.core.IProtocolHandler, java.lang.Throwable)
	 */
	public void shutdownReceive(IProtocolHandler source, Throwable ex) {
		// Not used
	}

	/* (non-Javadoc)
	 * @see com.ibm.mqttdirect.core.IProtocolHandler#shutdownSend(com.ibm.mqttdirect.core.IProtocolHandler, java.lang.Throwable)
	 */
	public void shutdownSend(IProtocolHandler source, Throwable ex) {
		// Not used
	}

}
