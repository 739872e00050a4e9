/*
 * Maps each bridge trace ID, held as a decimal string, to the TracePoint that describes it, so the
 * binary trace formatter can turn a record's ID into a level, caller, line number and message. The
 * constructor creates a new table and fills it through the four init methods, and getTracePoint
 * then only reads it. The table is static, so each construction replaces the table seen by every
 * instance. The formatter looks up String.valueOf of the short ID the parser read, so a record
 * with ID 205 is found under the key "205".
 */
package com.ibm.micro.trace.format;

import java.util.Hashtable;

/**
 * Trace resource holding the bridge trace points.
 */
class BridgeTraceResource implements TraceResource {

public static final String version = "1.0.2.7 - 200604200843"; 
public static final String copyright = "Licensed Materials - Property of Example Corp. " +
                                       "(C) Copyright Example Corp. 2004. All Rights Reserved. " +
                                       "Example Corp is a registered trademark of Example Corp.";


	/** 
	 * The tracepoints table contains the individual trace entries. The key of 
	 * each entry is the trace ID, and the value is the TracePoint object.
	 */
    private static Hashtable tracePointsTable = null;

    /**
     * Initialization for retrieving the trace points
     */
     private void init0() {
		 // Every ID here is above 199, which the parser needs in order to treat the record as a
		 // trace record rather than a meta record. Only the string key takes part in lookups; the
		 // short inside each TracePoint is not what getTracePoint matches. Keeping the two equal
		 // keeps the formatted output consistent.
		 tracePointsTable.put("200", new TracePoint((short)200,"ClientId:{0}. ConnectionLost called!", "MQTTBridgeConnection","void connectionLost()",(short)476,(byte)1));
		 tracePointsTable.put("201", new TracePoint((short)201,"ClientId:{0}. Connection restored", "MQTTBridgeConnection","void connectionLost()",(short)490,(byte)1));
		 tracePointsTable.put("202", new TracePoint((short)202,"ClientId:{0}. Connection could not be restored. Disconnecting...", "MQTTBridgeConnection","void connectionLost()",(short)498,(byte)1));
		 tracePointsTable.put("203", new TracePoint((short)203,"ClientId:{0}. Partner connection lost!", "MQTTBridgeConnection","void notifyConnectionLost()",(short)384,(byte)1));
		 tracePointsTable.put("204", new TracePoint((short)204,"ClientId:{0}. Partner connection restored", "MQTTBridgeConnection","void notifyConnectionLost()",(short)404,(byte)1));
		 tracePointsTable.put("205", new TracePoint((short)205,"PUBACK(IN) ClientId:{0}, MsgId:{1}", "MQTTProxyClient","void process(puback)",(short)111,(byte)1));
		 tracePointsTable.put("206", new TracePoint((short)206,"PUBREC(IN) ClientId:{0}, MsgId:{1}", "MQTTProxyClient","void process(pubrec)",(short)141,(byte)1));
		 tracePointsTable.put("207", new TracePoint((short)207,"PUBCOMP(IN) ClientId:{0}, MsgId:{1}", "MQTTProxyClient","void process(pubcomp)",(short)171,(byte)1));
		 // Placeholders {0} to {3} are filled from the record's inserts when the formatter calls
		 // TracePoint.format with this entry's template and the inserts array.
		 tracePointsTable.put("208", new TracePoint((short)208,"PUBLISH(IN) ClientId:{0}, MsgId:{1}, Duplicate:{2}, Retain:{3}", "MQTTProxyClient","void process(publish)",(short)201,(byte)1));
		 tracePointsTable.put("209", new TracePoint((short)209,"PUBREL(IN) ClientId:{0}, MsgId:{1}, Duplicate:{2}", "MQTTProxyClient","void process(pubrel)",(short)235,(byte)1));
    }
     /**
      * The IDs in this group have gaps, for example 604 and 608 to 619. An ID with no entry makes
      * getTracePoint return null. The formatter then writes "Unknown" in the level, caller and
      * line columns, and "Trace point 604 not found. Inserts:" followed by the inserts in the
      * message column.
      */
     private void init1() {
		 tracePointsTable.put("601", new TracePoint((short)601,"protocolHandlerCreated. class = {0}", "Bridge","ProtocolHandler createProtocolHandler(connectionProperties)",(short)205,(byte)1));
		 tracePointsTable.put("602", new TracePoint((short)602,"Initialising route {0}", "Bridge","void start()",(short)744,(byte)1));
		 tracePointsTable.put("603", new TracePoint((short)603,"Starting route {0}", "Bridge","void start()",(short)755,(byte)1));
		 tracePointsTable.put("605", new TracePoint((short)605,"initialising", "Bridge","void initialise(bridgeProperties)",(short)512,(byte)1));
		 tracePointsTable.put("606", new TracePoint((short)606,"startAdmin(). Admin Connection name = {0}", "Bridge","void startAdmin(bridgeProperties)",(short)777,(byte)1));
		 tracePointsTable.put("607", new TracePoint((short)607,"stopAdmin()", "Bridge","void stopAdmin()",(short)854,(byte)1));
		 tracePointsTable.put("620", new TracePoint((short)620,"setDataDirectory. directory = {0}", "Bridge","void setDataDirectory(aDirName)",(short)656,(byte)1));
		 tracePointsTable.put("621", new TracePoint((short)621,"set name of bridge. name = {0}", "Bridge","void setName(aName)",(short)689,(byte)1));
		 tracePointsTable.put("630", new TracePoint((short)630,"registering protocol handler factories", "Bridge","void registerProtocolHandlerFactories()",(short)604,(byte)1));
		 tracePointsTable.put("631", new TracePoint((short)631,"Registering transformation factories", "Bridge","void registerTransformationFactories()",(short)628,(byte)1));
		 tracePointsTable.put("632", new TracePoint((short)632,"Unregistering protocol handler factories", "Bridge","void unregisterProtocolHandlerFactories()",(short)866,(byte)1));
		 tracePointsTable.put("633", new TracePoint((short)633,"Unregistering transformation factories", "Bridge","void unregisterTransformationFactories()",(short)908,(byte)1));
		 tracePointsTable.put("634", new TracePoint((short)634,"Unregistering protocol handler factories listener", "Bridge","void unregisterProtocolHandlerFactoriesListener()",(short)892,(byte)1));
		 tracePointsTable.put("900", new TracePoint((short)900,"Route {0} initialised. Source connection = {1}, Target connection = {2}", "Route","void initialise()",(short)184,(byte)1));
		 tracePointsTable.put("901", new TracePoint((short)901,"Route {0} - message arrived. Resource name = {1}", "Route","void messageArrivedFromConnection(message)",(short)289,(byte)1));
		 tracePointsTable.put("902", new TracePoint((short)902,"Route {0} - applying trasnformation {1}", "Route","void messageArrivedFromConnection(message)",(short)303,(byte)1));
    }
     /**
      * No key repeats across init0 to init3, so the order of the calls does not change the table's
      * contents. A repeated key would silently replace the earlier entry, because Hashtable.put
      * overwrites.
      */
     private void init2() {
		 tracePointsTable.put("1400", new TracePoint((short)1400,"Admin Processor constructor. broker address = {0}, topic = {1}", "AdminProcessor","void AdminProcessor(bridge, brokerDetails, topic, username, password)",(short)75,(byte)1));
		 tracePointsTable.put("1401", new TracePoint((short)1401,"created clientID {0}", "AdminProcessor","String getBridgeAdminClientID()",(short)175,(byte)1));
		 tracePointsTable.put("1402", new TracePoint((short)1402,"Connected.", "AdminProcessor","void connect(reconnect)",(short)128,(byte)1));
		 tracePointsTable.put("1403", new TracePoint((short)1403,"Connection lost.", "AdminProcessor","void connectionLost()",(short)757,(byte)1));
		 tracePointsTable.put("1404", new TracePoint((short)1404,"Logging in. Connected? {0}", "AdminProcessor","void login()",(short)189,(byte)1));
		 tracePointsTable.put("1405", new TracePoint((short)1405,"publish arrived. topic={0}, msg={1}  ", "AdminProcessor","void publishArrived(topic, message, qos, retain)",(short)245,(byte)1));
		 tracePointsTable.put("1406", new TracePoint((short)1406,"Stopping.", "AdminProcessor","void stop()",(short)219,(byte)1));
		 tracePointsTable.put("1410", new TracePoint((short)1410,"publishArrived on topic other than $SYS/# topic={0}, msg={1}", "AdminProcessor","void publishArrived(topic, message, qos, retain)",(short)280,(byte)1));
		 tracePointsTable.put("1411", new TracePoint((short)1411,"Saving properties to config file. file = {0}", "AdminProcessor","void saveProperties()",(short)689,(byte)1));
		 tracePointsTable.put("1440", new TracePoint((short)1440,"Worker thread sending response message to topic {0}", "AdminProcessor","void run()",(short)103,(byte)1));
		 tracePointsTable.put("1445", new TracePoint((short)1445,"run ended. running was false. Terminating...", "AdminProcessor","void run()",(short)122,(byte)1));
    }
     /**
      * The 1300s are for the JMS bridge connection, the 1500s for the JMS protocol handlers.
      */
     private void init3() {
		 // Keys are compared as exact strings, so an entry must use the plain decimal form of the
		 // ID, with no padding or sign, to match what the formatter passes in.
		 tracePointsTable.put("1310", new TracePoint((short)1310,"Message arrived from source queue {0}", "JMSSourceBridgeConnection","void messageArrived(queueName, jmsMessage)",(short)263,(byte)1));
		 tracePointsTable.put("1330", new TracePoint((short)1330,"Creating listener for source queue {0}", "JMSBridgeMessageListener","void JMSBridgeMessageListener(queueName)",(short)46,(byte)1));
		 // A record for this ID is expected to carry two inserts, the QoS and the message ID, in
		 // that order, because the template refers to them by index.
		 tracePointsTable.put("1500", new TracePoint((short)1500,"Handling QoS {0} message. MsgId:{1}", "JMSSourceProtocolHandler","void handleQOSMessage(msg)",(short)137,(byte)4));
		 tracePointsTable.put("1501", new TracePoint((short)1501,"Acknowledgement arrived. MsgId:{0}", "JMSSourceProtocolHandler","void sendAcknowledgement(msg)",(short)195,(byte)4));
		 tracePointsTable.put("1504", new TracePoint((short)1504,"Receive arrived. MsgId:{0}", "JMSSourceProtocolHandler","void sendReceive(msg)",(short)214,(byte)4));
		 tracePointsTable.put("1505", new TracePoint((short)1505,"Complete arrived. MsgId:{0}", "JMSSourceProtocolHandler","void sendComplete(msg)",(short)225,(byte)4));
		 tracePointsTable.put("1550", new TracePoint((short)1550,"Message put to queue. MsgId:{0}", "JMSTargetProtocolHandler","void sendMessageQOS0(msg)",(short)81,(byte)4));
    }
    	
	/**
	 * Constructor. Performs all the neccessary initialisation.
	 */
	public BridgeTraceResource () {
	    
        // This must run before the init methods, since they call put on the static field and would
        // throw a NullPointerException on a null table. Assigning a fresh table here also drops
        // entries that an earlier instance had loaded.
        tracePointsTable = new Hashtable();

		// All four groups are loaded eagerly in the constructor, so every lookup after
		// construction sees the complete set of entries.
		init0();
		init1();
		init2();
		init3();

	} // BridgeTraceResource.

	/**
	 * Searches for a <code>TracePoint</code> with the specified trace ID.
	 * @param key the trace ID to search for.
	 * @return the trace point. A null object reference is returned if a trace
	 * point is not found with the trace ID.
	 */
	public TracePoint getTracePoint(String key) {
		
		// Hashtable.get returns null for an unknown key, and callers must handle that case, as the
		// formatter does. A null key would make Hashtable throw a NullPointerException. The
		// formatter always passes a non-null string, because String.valueOf of a short never
		// returns null.
		return (TracePoint)tracePointsTable.get(key);
		
	} // getTracePoint

} // BridgeTraceResource class
