/*
 * Coordinates transmission control by wiring a timer set, a rules engine, a state object and an
 * event handler together, then driving them through start and stop. initialise must run first,
 * since it builds the state and event handler and every guarded method throws
 * ObjectUninitialisedException before it. start takes a connection policy definition, builds a
 * policy from it, passes that policy's managed connection rules to the rules engine and runs a
 * first evaluation against the state. Manual transmit requests become events that go through the
 * same event handler as timer events, and isTransmit reports the state's logical connection.
 * writeStateSnapshot dumps the counters, rules and policy settings as XML for diagnostics.
 */
package com.ibm.micro.internal.tc.component.impl;

import com.ibm.micro.internal.diagnostics.state.XMLWriter;
import com.ibm.micro.internal.tc.Constants;
import com.ibm.micro.internal.tc.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.tc.TransmissionControlComponent;
import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.TransmissionControlListener;
import com.ibm.micro.internal.tc.component.EventHandler;
import com.ibm.micro.internal.tc.component.RulesEngine;
import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.internal.tc.component.TCTimer;
import com.ibm.micro.internal.tc.events.ManualTransmitAsPolicyEvent;
import com.ibm.micro.internal.tc.events.ManualTransmitStartEvent;
import com.ibm.micro.internal.tc.events.ManualTransmitStopEvent;
import com.ibm.micro.internal.tc.events.TransmissionControlEvent;
import com.ibm.micro.internal.tc.events.impl.ManualTransmitAsPolicyEventImpl;
import com.ibm.micro.internal.tc.events.impl.ManualTransmitStartEventImpl;
import com.ibm.micro.internal.tc.events.impl.ManualTransmitStopEventImpl;
import com.ibm.micro.internal.tc.exceptions.ObjectNotStartedException;
import com.ibm.micro.internal.tc.exceptions.ObjectStartedException;
import com.ibm.micro.internal.tc.exceptions.ObjectUninitialisedException;
import com.ibm.micro.internal.tc.policies.TransmissionControlPolicy;
import com.ibm.micro.internal.tc.policies.TransmissionControlPolicyFactory;
import com.ibm.micro.internal.tc.policyDefinitions.CalendarConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.policyDefinitions.ConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.policyDefinitions.MessageBasedConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.policyDefinitions.TariffBasedConnectionPolicyDefinition;
import com.ibm.micro.internal.tc.rules.ManagedConnectionRule;
import com.ibm.micro.logging.Logger;

import java.io.IOException;
import java.io.Writer;

/**
 * Provides methods for the implementation of a Transmission Control component. 
 * A transmission control component is responsible for determining if the associated 
 * transmitter or caching mechanism is to actively attempt to transmit messages
 */
public class TransmissionControlImpl implements TransmissionControlComponent {
    /**
     * Passed as the source class name on each logger call made in start.
     */
    private final static String CLASS_NAME =
        "com.ibm.micro.internal.tc.component.impl.TransmissionControlImpl";

    /**
     * Assigned in initialise; start logs through it without a null check, so it relies on
     * checkInitialised having passed.
     */
    private Logger logger = null;

    /**
     * Replaced on every start, possibly with null, since the start log message allows for a null
     * definition; read by getConnectionPolicyDefinition and the snapshot.
     */
    private ConnectionPolicyDefinition cpd = null;
    /**
     * Built by start from cpd; its managed connection rules go to the rules engine and are listed
     * in the snapshot.
     */
    private TransmissionControlPolicy tcp = null;
    private TCTimer tcTimers = null;
    private RulesEngine rulesEngine = null;
    private State state = null;

    /**
     * Held here until the next start copies it into the state, and only if
     * isInitialiseMessageCountsOnStart is set.
     */
    private int initialTotalNumberOfOutboundMessages = 0;

    //A "magic number" to indicate that no messages are outstanding
    private int initialMaxMessagePriority = Constants.MESSAGE_PRIORITY_NO_MESSAGES;

    /**
     * Set by initialise and initialiseMessageCounts, cleared by start once the counts are applied,
     * so a later restart leaves the counts the state already holds untouched.
     */
    private boolean isInitialiseMessageCountsOnStart = true;

    private EventHandler eventHandler;
    /**
     * Guards nearly every public method through checkInitialised.
     */
    private boolean isInitialised = false;
    /**
     * Cleared at the start of stop and set only at the end of a start that succeeded.
     */
    private boolean isStarted = false;

    /**
     * Handed to the rules engine's constructor.
     */
    private String threadName = null;

    /**
     * Only the timers and rules engine are built here; the state and event handler exist only
     * after initialise.
     */
    public TransmissionControlImpl(String threadName) {
        this.threadName = threadName;
        tcTimers = new TCTimerImpl();
        rulesEngine = new RulesEngineImpl(threadName);
    }

    /**********************************************************************
     *  Inspect methods
     **********************************************************************/

    /**
     * Write the internal state of the Transmission Control into an XML format
     * suitable for consumption by a diagnostic application.
     */
    public void writeStateSnapshot(Writer stream, int indentLevel, String indentString) throws IOException {
        final String XML_TAG_NAME_TRANSMISSION_CONTROL = "transmission-control";
        // Outer element for the whole snapshot; the nested writers share the stream at one and two
        // extra indent levels.
        XMLWriter transXML = new XMLWriter(stream, indentLevel, indentString, XML_TAG_NAME_TRANSMISSION_CONTROL);

        transXML.tagStart();
        // Catching RuntimeException here keeps the closing tag written, so a failure leaves a
        // partial but well-formed element with an error entry.
        try {
            transXML.item("started", String.valueOf(isStarted));
            transXML.item("initialized", String.valueOf(isInitialised));

            String initialMaxMessagePriorityString;
            // Maps the sentinel priorities to names, for example UNSET after initialise or
            // NO_MESSAGES on a fresh instance; any other value is written as its number.
            if (Constants.UNSET == initialMaxMessagePriority) {
                initialMaxMessagePriorityString = "UNSET";
            } else if (Constants.MESSAGE_PRIORITY_NO_MESSAGES == initialMaxMessagePriority) {
                initialMaxMessagePriorityString = "NO_MESSAGES";
            } else if (Constants.MESSAGE_PRIORITY_NO_PRIORITY == initialMaxMessagePriority) {
                initialMaxMessagePriorityString = "NO_PRIORITY";
            } else {
                initialMaxMessagePriorityString = String.valueOf(initialMaxMessagePriority);
            }

            transXML.item("initial-max-message-priority", initialMaxMessagePriorityString);
            transXML.item("initial-total-number-of-outbound-messages",
                          String.valueOf(initialTotalNumberOfOutboundMessages));

            if (null != state) {
                transXML.item("state", state.toString());
            }

            if (cpd != null) {
                transXML.item("class-name", cpd.getClass().getName());
            }

            if (rulesEngine != null) {
                // If the rules engine throws, the transmit item is left out and the rest of the
                // snapshot still gets written.
                try {
                    transXML.item("transmit", String.valueOf(rulesEngine.isTransmit()));
                } catch (TransmissionControlException e) {
                    //do nothing
                }
            }

            /* ------------------------------------------------------------------
             * Inspect Rules
             * ------------------------------------------------------------------ */
            if (tcp != null) {
                final String XML_TAG_NAME_MANAGED_CONNECTION_RULE = "managed-connection-rule";
                XMLWriter manRuleXML = new XMLWriter(stream, ( 1 + indentLevel), indentString, XML_TAG_NAME_MANAGED_CONNECTION_RULE);
                manRuleXML.tagStart();
                
                // One rule element is written per managed connection rule, each tagged with its
                // short type name and retry settings.
                ManagedConnectionRule [] mcr = tcp.getManagedConnectionRules();

                for (int i = 0; i < mcr.length; i++) {
                    final String XML_TAG_NAME_MANAGED_CONNECTION_RULE_INFO = "rule";
                    XMLWriter manRuleInfoXML = new XMLWriter(stream, (2 + indentLevel), indentString, XML_TAG_NAME_MANAGED_CONNECTION_RULE_INFO);

                    // For example, a class named x.y.TimedConnectionRule gives type="Timed".
                    String type = cleanUpClassName(mcr[i].getClass().getName(), "ConnectionRule");
                    manRuleInfoXML.tagStart(new StringBuffer().append("type=\"").append(type).append("\"").toString());
                    
                    manRuleInfoXML.item("retry-duration", String.valueOf(mcr[i].getConnectionRetryDuration()));
                    manRuleInfoXML.item("retry-interval", String.valueOf(mcr[i].getConnectionRetryInterval()));

                    manRuleInfoXML.tagEnd();
                }
                manRuleXML.tagEnd();
            }

            /* ------------------------------------------------------------------
            * Inspect Policies
            * ------------------------------------------------------------------ */
            if (cpd != null) {
                final String XML_TAG_NAME_MANAGED_CONNECTION_POLICY = "connection-policy";
                XMLWriter connPolXML = new XMLWriter(stream, ( 1 + indentLevel), indentString, XML_TAG_NAME_MANAGED_CONNECTION_POLICY);
                
                // For example, x.y.CalendarConnectionPolicyDefinitionImpl gives type="Calendar".
                String type = cleanUpClassName(cpd.getClass().getName(), "ConnectionPolicyDefinitionImpl");
                connPolXML.tagStart(new StringBuffer().append("type=\"").append(type).append("\"").toString());

                /* ------------------------------------------------------------------
                 * Inspect fields
                 * ------------------------------------------------------------------ */
                try {
                	// The inner catch writes its error inside connection-policy and still closes
                	// that tag, so an error here does not abandon the outer element.
                	connPolXML.item("retry-duration", String.valueOf(cpd.getConnectionRetryDuration()));
                	connPolXML.item("retry-interval", String.valueOf(cpd.getConnectionRetryInterval()));
                    
                    // Only one branch runs; a definition of any other type shows just the retry
                    // duration and interval.
                    if (cpd instanceof CalendarConnectionPolicyDefinition) {
                        CalendarConnectionPolicyDefinition ccpd = (CalendarConnectionPolicyDefinition) cpd;

                    	connPolXML.item("idle-time-out", String.valueOf(ccpd.getIdleTimeout()));
                    	connPolXML.item("maximum-connection-duration", String.valueOf(ccpd.getMaximumConnectionDuration()));
                    	connPolXML.item("message-priority-high-watermark", String.valueOf(ccpd.getMessagePriorityHighWatermark()));
                    	connPolXML.item("message-priority-low-watermark", String.valueOf(ccpd.getMessagePriorityLowWatermark()));
                    	connPolXML.item("messsage-volume-high-watermark", String.valueOf(ccpd.getMesssageVolumeHighWatermark()));
                    	connPolXML.item("messsage-volume-low-watermark", String.valueOf(ccpd.getMesssageVolumeLowWatermark()));
                    	// The day, hour and minute schedules are written as comma-separated lists.
                    	connPolXML.item("connect-days-of-week", convertIntArrtoString(ccpd.getConnectDaysOfWeek()));
                    	connPolXML.item("connect-hours", convertIntArrtoString(ccpd.getConnectHours()));
                    	connPolXML.item("connect-minutes", convertIntArrtoString(ccpd.getConnectMinutes()));
                    	
                    } else if (cpd instanceof MessageBasedConnectionPolicyDefinition) {
                    	MessageBasedConnectionPolicyDefinition ccpd = (MessageBasedConnectionPolicyDefinition) cpd;
                    	
                    	connPolXML.item("idle-time-out", String.valueOf(ccpd.getIdleTimeout()));
                    	connPolXML.item("maximum-connection-duration", String.valueOf(ccpd.getMaximumConnectionDuration()));
                    	connPolXML.item("message-priority-high-watermark", String.valueOf(ccpd.getMessagePriorityHighWatermark()));
                    	connPolXML.item("message-priority-low-watermark", String.valueOf(ccpd.getMessagePriorityLowWatermark()));
                    	connPolXML.item("messsage-volume-high-watermark", String.valueOf(ccpd.getMesssageVolumeHighWatermark()));
                    	connPolXML.item("messsage-volume-low-watermark", String.valueOf(ccpd.getMesssageVolumeLowWatermark()));
                    } else if (cpd instanceof TariffBasedConnectionPolicyDefinition) {
                    	TariffBasedConnectionPolicyDefinition ccpd = (TariffBasedConnectionPolicyDefinition) cpd;
                    	
                    	connPolXML.item("idle-time-out", String.valueOf(ccpd.getIdleTimeout()));
                    	connPolXML.item("maximum-connection-duration", String.valueOf(ccpd.getMaximumConnectionDuration()));
                    	connPolXML.item("connection-delay", String.valueOf(ccpd.getConnectionDelay()));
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

    /* *********************************************************************
     *  Support methods
     **********************************************************************/

    /**
     * Remove the package prefix from a class name and, if present, the supplied suffix.
     */
    private String cleanUpClassName(String className, String suffix) {
        // A name with no dot is kept whole before the suffix check; if the suffix is the whole
        // remaining name, the result is empty.
        String result = className;

        // Trim the prefix
        int pos = className.lastIndexOf('.');
        if (pos != -1) {
            result = result.substring(pos + 1);
        }

        // Trim the supplied suffix
        if (result.endsWith(suffix)) {
            result = result.substring(0, result.length() - suffix.length());
        }

        return result;
    }

    private String convertIntArrtoString(int[] arr) {
        StringBuffer sb=new StringBuffer();
        // Appends every element except the last followed by a comma, then the last alone, so {1,
        // 3, 5} gives "1,3,5".
        for (int i=0; i<arr.length-1; i++) {
            sb.append(arr[i]);
            sb.append(",");
        }
        sb.append(arr[arr.length-1]);
        return sb.toString();
    }

    /**
     * Uses the default dispatcher thread name for the rules engine.
     */
    public TransmissionControlImpl() {
        this("TC Dispatcher");
    }

    public synchronized ConnectionPolicyDefinition getConnectionPolicyDefinition() {
        return cpd;
    }

    public synchronized void handleEvent(TransmissionControlEvent event) throws TransmissionControlException {
        // Delegates without the initialised or started checks, so it relies on initialise having
        // created the event handler.
        eventHandler.handleEvent(event);
    }

    /**
     * Resets the held counts, initialises the timers and rules engine, builds a fresh state and an
     * event handler that shares the state, rules engine and timers, then points the timers at that
     * handler so timer events arrive through it. Running this again replaces the state and
     * handler.
     */
    public synchronized void initialise(
        Logger logger,
        TransmissionControlAsynchronousExceptionHandler asynchronousExceptionHandler)
        throws TransmissionControlException {
        this.logger = logger;

        initialTotalNumberOfOutboundMessages = 0;
        // Replaces the NO_MESSAGES default, so a start with no initialiseMessageCounts call gives
        // the state 0 messages and an UNSET priority.
        initialMaxMessagePriority = Constants.UNSET;
        isInitialiseMessageCountsOnStart = true;

        tcTimers.initialise(logger, asynchronousExceptionHandler);

        rulesEngine.initialise(logger);

        state = new StateImpl(logger);

        eventHandler = new EventHandlerImpl(state, rulesEngine, tcTimers);
        eventHandler.initialise(logger);

        tcTimers.setEventHandler(eventHandler);

        isInitialised = true;
    }

    public void initialiseMessageCounts(int totalNumberOfOutboundMessages, int maxMessagePriority) throws TransmissionControlException {
        checkInitialised();

        // Counts can only be queued while stopped; they reach the state on the next start.
        if (isStarted) {
            throw new ObjectStartedException();
        }

        initialTotalNumberOfOutboundMessages = totalNumberOfOutboundMessages;
        initialMaxMessagePriority = maxMessagePriority;
        isInitialiseMessageCountsOnStart = true;
    }

    public synchronized boolean isTransmit() throws TransmissionControlException {
        checkInitialised();
        checkStarted();
        // Returns the state's logical connection as last set through event handling, not a fresh
        // rule evaluation.
        return state.isLogicallyConnected();
    }

    public synchronized void registerTransmissionControlListener(TransmissionControlListener listener) {
        rulesEngine.registerTransmissionControlListener(listener);
    }

    public synchronized void removeTransmissionControlListener(TransmissionControlListener listener) {
        rulesEngine.removeTransmissionControlListener(listener);
    }

    /**
     * Works as a restart when already started: the stop below halts the components, but the state
     * keeps its counts unless new ones were queued.
     */
    public synchronized void start(ConnectionPolicyDefinition cpd) throws TransmissionControlException {
        final String METHOD_NAME = "start";

        checkInitialised();

        // Assigned before the policy is built, so if a later step throws, the snapshot still
        // reports the new definition while isStarted stays false.
        this.cpd = cpd;

        logger.fine(CLASS_NAME,
                    METHOD_NAME,
                    "17036",
                    new Object[] {
                        (null == cpd ? "null" : cpd.getClass().getName()),
                        new Boolean(isStarted) });

        //stop the component, but keep the current state
        logger.finer(CLASS_NAME, METHOD_NAME, "17037");
        stop();

        logger.finer(CLASS_NAME, METHOD_NAME, "17038");
        // The state is started before the queued counts are applied, so they are what the first
        // rule evaluation sees.
        state.start();

        // For example, initialise followed by initialiseMessageCounts(12, 4) and then start puts
        // 12 and 4 into the state; a second start without a new call applies nothing.
        if (isInitialiseMessageCountsOnStart) {
            logger.finer(CLASS_NAME, METHOD_NAME, "17094", new Object[] {
                new Integer(initialTotalNumberOfOutboundMessages), new Integer(initialMaxMessagePriority) });
            state.setTotalNumberOfOutboundMessages(initialTotalNumberOfOutboundMessages);
            state.setMaxMessagePriority(initialMaxMessagePriority);

            isInitialiseMessageCountsOnStart = false;
        }

        // The policy is built with the shared timers, and its rules reach the rules engine before
        // that engine starts.
        tcp = TransmissionControlPolicyFactory.createTransmissionControlPolicy(logger, cpd, tcTimers);
        rulesEngine.setManagedConnectionRules(tcp.getManagedConnectionRules());

        rulesEngine.start();

        // The event handler and timers are started before the first evaluation, since a rule
        // that becomes active straight away schedules its timers. The event handler's lock keeps
        // timer events waiting until that evaluation is done.
        synchronized (eventHandler) {
            eventHandler.start();
            tcTimers.start();
            rulesEngine.handleEvent(state);
        }

        // Reached only if every step above succeeded; an exception leaves the component marked
        // stopped, since stop has already cleared the flag.
        isStarted = true;

        logger.fine(CLASS_NAME, METHOD_NAME, "17039");
    }

    /**
     * Runs its stop calls even when not started, which is how start uses it to halt components
     * before a restart.
     */
    public synchronized void stop() throws TransmissionControlException {
        checkInitialised();

        // isStarted is cleared first so public calls fail with ObjectNotStartedException.
        // The event handler stops first: it waits for a timer event in progress, which may still
        // call the timers, and drops the events that come after. The state is not reset.
        isStarted = false;

        eventHandler.stop();
        tcTimers.stop();
        rulesEngine.stop();
    }

    public synchronized void transmitAsPolicy() throws TransmissionControlException {
        checkInitialised();
        checkStarted();
        // Each manual request first requires the component to be both initialised and started,
        // then goes through the event handler like any other event.
        ManualTransmitAsPolicyEvent event = new ManualTransmitAsPolicyEventImpl();
        eventHandler.handleEvent(event);
    }

    public synchronized void transmitStart() throws TransmissionControlException {
        checkInitialised();
        checkStarted();
        ManualTransmitStartEvent event = new ManualTransmitStartEventImpl();
        eventHandler.handleEvent(event);
    }

    public synchronized void transmitStart(int retryInterval, int retryDuration, int idleTimeout)
        throws TransmissionControlException {
        checkInitialised();
        checkStarted();
        // Passes the caller's retry interval, retry duration and idle timeout with the start
        // request instead of the no-argument form.
        ManualTransmitStartEvent event =
            new ManualTransmitStartEventImpl(retryInterval, retryDuration, idleTimeout);
        eventHandler.handleEvent(event);
    }

    public synchronized void transmitStop() throws TransmissionControlException {
        checkInitialised();
        checkStarted();
        // Unlike transmitAsPolicy, this sends an explicit stop request.
        ManualTransmitStopEvent event = new ManualTransmitStopEventImpl();
        eventHandler.handleEvent(event);
    }

    /**
     * @throws ObjectUninitialisedException
     */
    private void checkInitialised() throws TransmissionControlException {
        // Thrown by every guarded public method until initialise has completed.
        if (!isInitialised) {
            throw new ObjectUninitialisedException();
        }
    }

    /**
     * @throws ObjectNotStartedException
     */
    private void checkStarted() throws TransmissionControlException {
        // Only the query and manual transmit methods use this check; initialiseMessageCounts does
        // the reverse and throws ObjectStartedException while started.
        if (!isStarted) {
            throw new ObjectNotStartedException();
        }
    }
}
