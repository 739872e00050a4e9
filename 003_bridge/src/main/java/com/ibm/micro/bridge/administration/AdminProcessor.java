/*
 * Connects an MQTT client to a broker, asks for an administration channel by publishing "open
 * channel" to the configured topic, waits until publishArrived records the channel name from
 * $SYS/response, then logs in on that channel and answers the text commands that arrive there.
 * Every outgoing message goes through the queue, which the responder thread started in the
 * constructor drains and publishes, waking on waitLock when enqueueResponse or stop notifies it.
 * Commands read or change the bridge's connection, transformation and route tables, and each
 * change rewrites bridge.properties in the data directory. The responder thread must be running
 * before login, because login's messages are only queued and login then sleeps while waiting for
 * the channel reply.
 */
package com.ibm.micro.bridge.administration;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.Route;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * The administration processor executes administration commands. It listens to a topic on a broker and
 * processes messages that arrive on that topic.
 */
public class AdminProcessor implements MqttSimpleCallback, Runnable
{
    /**
     * The bridge whose tables the commands read and change, and whose log and state are used
     * throughout.
     */
    private Bridge bridge = null;
    /**
     * Channel topic received on $SYS/response; login resets it to null, commands are only handled
     * for messages whose topic equals it, and connect keeps retrying while it is null.
     */
    private String channel = null;
    /**
     * Topic the "open channel" request is published to.
     */
    private String topic = null;
    /**
     * Sent together with the password as plain text in a "login <username> <password>" message on
     * the channel.
     */
    private String username = null;
    private String password = null;

    /**
     * Written after the heading at the start of the saved properties file.
     */
    private static final String OBJECT_SEPARATOR = "\n\n";
    private static final String HEADING = "#Bridge Properties";

    /**
     * Used by the constructor and connect thread to connect, by the responder thread to publish,
     * and terminated when run ends.
     */
    private MqttClient mqttClient = null;
    /**
     * Cached by getBridgeAdminClientID so every reconnect reuses the same client ID.
     */
    private String clientID = null;

    
    /**
     * Cleared only by stop; ends both the responder loop in run and the retry loop in connect.
     */
    private boolean running = true;

    /**
     * Each entry is a two-element String array {topic, message}; enqueueResponse appends and run
     * removes from the head, so replies are published in the order they were queued.
     */
    private Vector queue;
    /**
     * Monitor the responder thread waits on; enqueueResponse and stop notify it.
     */
    private Object waitLock;
    
    // Result bytes for trace stuff
    public byte[] SUCCESS = {0};
    /**
     * setTraceLevel returns these arrays themselves, and the trace dump replies start with their
     * single byte.
     */
    public byte[] FAILURE = {1};

    
    /**
     * Order matters: the client is created, this object is registered as its callback, the
     * responder thread is started, and only then does connect(false) run, so a failed first
     * connect throws BridgeException after stopping the processor.
     */
    public AdminProcessor(Bridge bridge, 
    		              String brokerDetails, 
    		              String topic,
    		              String username,
    		              String password) throws MqttException, BridgeException
    {
        mqttClient = new MqttClient(brokerDetails);
        Bridge.getTrace().traceTwoArgs((byte) 1, this, (short) 1400, brokerDetails, topic);
        // Initial capacity only; the Vector grows as replies queue up.
        this.queue = new Vector(10);
        this.waitLock = new Object();
        this.bridge = bridge;
        this.topic = topic;
        this.username = username;
        this.password = password;
        
        // Set the simple callback handler
        mqttClient.registerSimpleHandler(this);
    
        // Start the data sender
        Thread sendThread = new Thread(this, "BridgeAdminResponder");
        // Must start before connect, since login only queues its messages and relies on this
        // thread to publish them.
        sendThread.start();
        // False means the first failure terminates the client and throws instead of retrying.
        connect(false);
    }

    /**
     * Drains the queue, publishing each message at QoS 0 without retain, then waits on waitLock;
     * after stop clears running it leaves the loop and terminates the client.
     */
    public void run() 
    {
       while (running)
        {
            while(queue.size() > 0)
            {
                // Takes the oldest entry, keeping first-in first-out order.
                String[] queuedItem = (String[])queue.remove(0);

                // Get the topic and payload
                String topic = queuedItem[0];
                String message = queuedItem[1];

                try 
                {
                    // The local topic is the destination from the queued entry and hides the
                    // configured topic field.
                    Bridge.getTrace().traceOneArg((byte) 1, this, (short) 1440, topic);
                    // ISO-8859-1 maps each char 0-255 to one byte, so strings built at the get
                    // branch from raw bytes with the same charset are published byte for byte.
                    mqttClient.publish(topic, message.getBytes(StandardCharsets.ISO_8859_1), 0, false);
                }
                catch (Exception e)
                {
                	// A failed publish is logged and that message is dropped; the loop goes on
                	// with the next entry.
                	bridge.getLog().error(2067L, null, e);
                }
            }

            // The size check runs under the lock that enqueueResponse notifies on, so an item
            // added before the check skips the wait, and one added after it can only notify once
            // wait has released the lock.
            synchronized(waitLock)
            {
                try 
                {
                    // Only wait if nothing was queued and no stop was requested meanwhile
                    if (queue.size() == 0 && running)
                    {
                        // Waits with no timeout; a spurious wakeup just loops back and drains an
                        // empty queue.
                        waitLock.wait();
                    }
                }
                catch (InterruptedException e){}
            }
        }
        Bridge.getTrace().traceNoArgs((byte) 1, this, (short) 1445);
        // The client is terminated on the responder thread only after the loop ends.
        mqttClient.terminate();
    }
            
    /**
     * Loops until connected with a channel, or until stop clears running. With reconnect true each
     * failure pauses 5 s and retries, logging the warning once per call; with reconnect false the
     * first failure terminates the client, stops the processor and throws. A login that times out
     * waiting for the channel lands in the catch as well.
     */
    public void connect(boolean reconnect) throws BridgeException
    { 
    	boolean printedWarning = false;
    	
        // A connect whose login got no channel is tried again as well
        while ((!mqttClient.isConnected() || channel == null) && running)
        {
            try 
            {
                // The cached ID, so every attempt uses the same client ID.
                String clientID = getBridgeAdminClientID();
                // Clean session true and keep-alive 30 are passed on each attempt.
                mqttClient.connect(clientID, true, (short)30);
                bridge.getLog().info(2601L, new Object[]{clientID});
                Bridge.getTrace().traceNoArgs((byte) 1, this, (short) 1402);
                // Connecting alone is not enough: login must obtain a channel, otherwise the loop
                // condition keeps retrying.
                login();
            }
            catch (Exception e)
            {
            	if (reconnect)
            	{
            		
            		// The flag is local, so each call to connect warns at most once however many
            		// attempts fail.
            		if (!printedWarning)
            		{
                        bridge.getLog().warning(2068L, null);
            		}
            		
            		printedWarning = true;
            		
            		try
            		{
            			// Fixed 5000 ms pause between reconnect attempts; an interrupt just
            			// shortens it.
            			Thread.sleep(5000);
            		}
            		catch (InterruptedException ie)
            		{
            		}
            	}
            	else
            	{
                    // Terminate and stop before throwing so the responder thread does not stay
                    // waiting.
                    mqttClient.terminate();
            		this.stop();
            		throw new BridgeException(2600L);
            	}
            }  
         }
     }
	 
    /**
     * Get a unique ClientID
     * @return String the clientID
     */
    private String getBridgeAdminClientID ()
    {
    	// Built once: "BridgeAdmin-" (12 chars) plus the current millis plus a random 0..9999. For
    	// example 1234567890123 + 4321 gives "BridgeAdmin-1234567894444", 25 chars, cut to
    	// "BridgeAdmin-12345678944".
    	if (clientID == null)
    	{
    		clientID = 
	            new StringBuffer().append("BridgeAdmin-")
		                      .append(String.valueOf(System.currentTimeMillis() + (new Double(Math.random()*10000).intValue())))
		                      .toString();
    		
    	     // Client IDs are limited to 23 characters
    	     if (clientID.length() > 23)
    	     {
    	            // Truncation drops the trailing digits.
    	            clientID = clientID.substring(0,23);
    	     }
    	     Bridge.getTrace().traceOneArg((byte) 1, this, (short) 1401, clientID);    			
    	}
    	return clientID;
    }

    /**
     * Ensures a connection, clears channel, queues "open channel" on the configured topic, then
     * polls for up to about ten seconds for publishArrived to fill channel. It throws if none
     * arrives; otherwise it queues "login ..." and then "adminlogin" on the channel, and the queue
     * keeps them in that order.
     */
    private void login() throws BridgeException
    {
        Bridge.getTrace().traceOneArg((byte) 1, this, (short) 1404, String.valueOf(mqttClient.isConnected()));

        if (!mqttClient.isConnected())
        {
            // Reconnects without retry if the client dropped; this throws on failure.
            connect(false);
        }
        // Cleared so a channel from an earlier session is not reused; only publishArrived sets it
        // again.
        channel = null;
        enqueueResponse(topic, "open channel");
        // Wait for the channel name to arrive on $SYS/response
        int retries = 0;
        // Up to 10 one-second sleeps; an interrupted sleep skips the increment, so it is not
        // counted.
        while (channel == null && retries < 10)
        {
            try 
            {
                Thread.sleep(1000);
                retries++;
            }
            catch (InterruptedException e) {}
        }
        if (channel == null)
            throw new BridgeException(2063L);

        // Now send the login details...
        enqueueResponse(channel, new StringBuffer().append("login ").append(username).append(" ").append(password).toString());
        enqueueResponse(channel, "adminlogin");
    }

    /**
     * Clears running, disconnects the client and wakes the responder, which then leaves its loop
     * and terminates the client. Only MqttPersistenceException from disconnect is caught here.
     */
    public void stop() 
    {
        Bridge.getTrace().traceNoArgs((byte) 1, this, (short) 1406);
        running = false;
        try {
        	mqttClient.disconnect();
		} catch (MqttPersistenceException e) {
			e.printStackTrace();
		}
		
        synchronized(waitLock)
        {
            // Without this notify a responder waiting on an empty queue would never see running
            // cleared.
            waitLock.notify();
        }
    }

    /**
     * The payload is decoded with the default charset. On $SYS/response a text starting with
     * "$SYS/" becomes the channel; a message on the channel is run as a command unless it starts
     * with "Logged in ". A BridgeException from a command is logged and answered with "ERROR: "
     * plus its formatted message on the same channel. Topics outside $SYS/ are only traced.
     */
    public void publishArrived(String topic, byte[] message, int qos, boolean retain)
    {
        // Get the message
        String msg = new String(message);
        Bridge.getTrace().traceTwoArgs((byte) 1, this, (short) 1405, topic, msg);

        // Check for the specified topic
        if (topic.startsWith("$SYS/"))
        {
            {
                if (topic.equals("$SYS/response"))
                {
                    // Only $SYS/ names are accepted as the channel, so an unrelated reply leaves
                    // channel null and login keeps waiting.
                    if (msg.startsWith("$SYS/"))
                    {
                        channel = msg;
                    }
                }
                else if (topic.equals(channel)) 
                {
                    // handle incoming messages
                    try
                    {
                        // Login acknowledgements are skipped; the text is trimmed so surrounding
                        // whitespace does not break the exact command matches.
                        if (!msg.startsWith("Logged in ")) {            
                            handleIncomingChannelMessage(topic, msg.trim());
                        }
                    }
                    catch (BridgeException e)
                    {
                        // Logged with the cause attached when one exists.
                        if (e.getCause() == null)
                        {
                            bridge.getLog().error(2065L, new Object[]{e});
                        }
                        else
                        {
                            bridge.getLog().error(2065L, new Object[]{e}, e.getCause());
                        }
                        // Send an error message to the client.
                        try
                        {
                            enqueueResponse(topic, new StringBuffer().append("ERROR: ").append(bridge.getLog().formatMessage(e.getMsgId(), e.getInserts())).toString());
                        }
                        catch (BridgeException e1) 
                        {
                            // If even the error reply cannot be queued, that failure is only
                            // logged.
                            bridge.getLog().error(2066L, null, e1);
                        }
                    }
                }
            }
        }
        else
        {
            // Received a message that isn't a $SYS msg?!
            Bridge.getTrace().traceTwoArgs((byte) 1, this, (short) 1410, topic, msg);
        }
    }

    /**
     * Executes a command received on the administration channel.
     * 
     * Responses are sent back to the administration channel as well.
     */
    private void handleIncomingChannelMessage (String fromChannel, String msg) throws BridgeException
    {
        // The order of tests matters: exact matches such as "get connection names" come before the
        // "get connection " prefix, so "names" is not read as a connection name, and the generic
        // "get " prefix is last, so "get tracelevel" and "get trace to file" reach
        // processGetCommand. Each branch queues exactly one reply on the channel the command came
        // from.
        if (msg.equals("ping"))
        {
            enqueueResponse(fromChannel, "OK");
        }
        else if (msg.equals("get name"))
        {
            enqueueResponse(fromChannel, bridge.getName());
        }
        else if (msg.equals("stop"))
        {
            bridge.getLog().info(2070L);
        	// For stop the OK is queued after bridge.stop returns; for shutdown it is queued
        	// first, before stop and shutdown run.
        	bridge.stop();
            enqueueResponse(fromChannel, "OK");
        }
        else if (msg.equals("shutdown"))
        {
            bridge.getLog().info(2071L);
            enqueueResponse(fromChannel, "OK");
        	bridge.stop();
            bridge.shutdown();        	
        }
        else if (msg.equals("start"))
        {
            bridge.getLog().info(2072L);
            bridge.start();
            enqueueResponse(fromChannel, "OK");
        }
        else if (msg.equals("get connections"))
        {
            // False: the table values are Properties objects, not Route objects.
            enqueueResponse(fromChannel, encodeIterator(bridge.getProtocolHandlerPropertiesTable().values().iterator(), false));
        }
        else if (msg.equals("get connection names"))
        {
            enqueueResponse(fromChannel, encodeKeyNames(bridge.getProtocolHandlerPropertiesTable()));
        }
        else if (msg.startsWith("get connection "))
        {
            final String connectionName = msg.substring("get connection ".length());
            // An unknown name makes get return null, and encodeProperties turns null into an empty
            // reply.
            Properties connProps = (Properties)bridge.getProtocolHandlerPropertiesTable().get(connectionName);
            enqueueResponse(fromChannel, encodeProperties(connProps));
        }
        else if (msg.startsWith("add connection" + "\n"))
        {
            // Everything after the first newline is parsed as properties text, for example "add
            // connection\nname=c1".
            final String newConnString = msg.substring("add connection\n".length());
            addConnection(decodeProperties(newConnString));
            enqueueResponse(fromChannel, "OK");
        }
        else if (msg.startsWith("delete connection "))
        {
            // The name is trimmed, so "delete connection  c1 " deletes "c1".
            deleteConnection(msg.substring("delete connection ".length()).trim());
            enqueueResponse(fromChannel, "OK");
        }
        else if (msg.equals("get transformations"))
        {
            enqueueResponse(fromChannel, encodeIterator(bridge.getMediationPropertiesTable().values().iterator(), false));
        }
        else if (msg.equals("get transformation names"))
        {
            enqueueResponse(fromChannel, encodeKeyNames(bridge.getMediationPropertiesTable()));
        }
        else if (msg.startsWith("get transformation "))
        {
            final String transformationName = msg.substring("get transformation ".length());
            Properties transProps = bridge.getMediationPropertiesByName(transformationName);
            enqueueResponse(fromChannel, encodeProperties(transProps));
        }
        else if (msg.startsWith("add transformation" + "\n"))
        {
            final String newXformString = msg.substring("add transformation\n".length());
            addTransformation(decodeProperties(newXformString));
            enqueueResponse(fromChannel, "OK");
        }
        else if (msg.startsWith("delete transformation "))
        {
            deleteTransformation(msg.substring("delete transformation ".length()).trim());
            enqueueResponse(fromChannel, "OK");
        }
        else if (msg.equals("get routes"))
        {
            // True: the route table holds Route objects, whose properties are encoded.
            enqueueResponse(fromChannel, encodeIterator(bridge.getRouteTable().listIterator(), true));
        }
        else if (msg.equals("get route names"))
        {
            enqueueResponse(fromChannel, encodeRouteNames(bridge.getRouteTable()));
        }
        else if (msg.startsWith("get route "))
        {
            final String routeName = msg.substring("get route ".length());
            enqueueResponse(fromChannel, encodeProperties(Route.getRouteByName(bridge.getRouteTable(), routeName).getProperties()));
        }
        else if (msg.startsWith("stop route "))
        {
            final String routeName = msg.substring("stop route ".length());
            Route route = Route.getRouteByName(bridge.getRouteTable(), routeName);
            // Only the running route changes; nothing is saved to the properties file.
            route.stop();
            enqueueResponse(fromChannel, "OK");
        }
        else if (msg.startsWith("start route "))
        {
            final String routeName = msg.substring("start route ".length());
            Route route = Route.getRouteByName(bridge.getRouteTable(), routeName);
            route.start();
            enqueueResponse(fromChannel, "OK");
        }
        else if (msg.startsWith("add route" + "\n"))
        {
            final String newRouteString = msg.substring("add route\n".length());
            addRoute(decodeProperties(newRouteString));
            enqueueResponse(fromChannel, "OK");
        }
        else if (msg.startsWith("delete route "))
        {
            deleteRoute(msg.substring("delete route ".length()).trim());
            enqueueResponse(fromChannel, "OK");
        }
        else if (msg.startsWith("set tracelevel"))
        {
            // setTraceLevel returns a one-byte array, which becomes a one-char string with the
            // default charset. For "set tracelevel = 5" the rest is " = 5" and the level parsed is
            // 5.
            enqueueResponse(fromChannel, new String(setTraceLevel(msg.substring("set tracelevel".length()))));
        }
        else if (msg.startsWith("get "))
        {
            // Decoded as ISO-8859-1 so run's ISO-8859-1 encoding restores the exact bytes,
            // including the leading result byte and any binary trace data.
            enqueueResponse(fromChannel, new String(processGetCommand(msg.substring("get ".length()).trim(), fromChannel), StandardCharsets.ISO_8859_1));
        }
        else
        {
        	String errorMessage = "Unknown command: ";
        	// Only the first line is echoed, so "add conection\nname=x" replies "Unknown command:
        	// add conection".
        	if (msg.indexOf("\n") > -1)
        	{
        	    errorMessage = new StringBuffer().append(errorMessage).append(msg.substring(0,msg.indexOf("\n"))).toString();
        	}
        	else
        	{
        	    errorMessage = new StringBuffer().append(errorMessage).append(msg).toString();
        	}
           enqueueResponse(fromChannel, errorMessage);
        }
    }

    
    /**
     * Process a set tracelevel command; note that the restofcommand
     * actually contains '= n' where n is a byte representing the trace level.
     * @param restOfCommand
     */
    private byte[] setTraceLevel(String restOfCommand)
    {
    	// Takes the text after the first '='; with no '=' indexOf gives -1, so the whole text is
    	// parsed. Byte.parseByte accepts only -128..127, so "200" or an empty value returns
    	// FAILURE.
    	String strByte = restOfCommand.substring(restOfCommand.indexOf("=") + 1).trim();
    	try {
    	   byte traceLevel = Byte.parseByte(strByte);
    	   Bridge.getTraceGroup().setTraceLevel(traceLevel);
    	   return SUCCESS;
    	} catch (NumberFormatException nfe)
    	{
    		return FAILURE;
    	}
    	
    }
    
    /**
     * Process a client get command. Each must return a response
     * in byte array form to the client.
     * @param restOfCommand
     * @param fromChannel
     */
    private byte[] processGetCommand(String restOfCommand, String fromChannel)
    {
    	
    	
    	// trace to admin should be "get trace to admin"
    	if (restOfCommand.startsWith("trace to admin"))
    	{
    		// log to client
    	   try {
    	      // The reply is the SUCCESS byte followed by the dumped trace bytes.
    	      ByteArrayOutputStream traceArray = new ByteArrayOutputStream();
    		  traceArray.write(SUCCESS);
    		  Bridge.getTraceGroup().dumpTrace(traceArray);
    	
    		  bridge.getLog().info(2081L, new Object[]{fromChannel});
    		  return traceArray.toByteArray();
    	   }
    	   catch (IOException ioe)
    	   {
    		  bridge.getLog().info(2082L, null, ioe);
    		  // Only the failure byte is returned; any partial dump is dropped.
    		  byte[] retBytes = FAILURE;
    		  return retBytes;
    	   }
    	}
    	else if (restOfCommand.startsWith("trace to file"))
    	{
    		// The file name is the log's catalog name, the current millis and ".trc", placed in
    		// the bridge's trace directory.
    		String fileName = new StringBuffer().append(bridge.getLog().getCatalogName()).append(System.currentTimeMillis()).append(".trc").toString();
            File traceFile = new File(bridge.getTraceDirectory(), fileName);
    		byte[] retArray = null;
    		try 
    		{
    		   ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		   bos.write(SUCCESS);
    		   // The reply is the result byte followed by the file's absolute path in the default
    		   // charset.
    		   bos.write(traceFile.getAbsolutePath().getBytes());
    		   retArray = bos.toByteArray();
    		} catch (IOException e)
    		{
                bridge.getLog().info(2082L, null, e);
    		    retArray = FAILURE;
    		} 
    		
    		try {
    		   // The dump runs after the reply is built; if it fails, the first byte is
    		   // overwritten with the failure byte and the path is still returned.
    		   Bridge.getTraceGroup().dumpTrace(traceFile.getAbsolutePath());
    		   bridge.getLog().info(2080L, new Object[] {traceFile.getAbsolutePath()});
    		   return retArray;
    		}
    		catch (IOException e)
    		{
                bridge.getLog().info(2082L, null, e);
  
                retArray[0] = FAILURE[0]; // ...and return the failure information with the array.
                return retArray;
    		}
    	}
    	else if (restOfCommand.startsWith("tracelevel"))
    	{
    		// The level is returned as a single raw byte, not as text.
    		byte[] ret = new byte[1];
    		ret[0] = Bridge.getTrace().getTraceLevel();
    		return ret;
    	}
    	else
    	{
    		// Encoded with the default charset; no result byte precedes it.
    		byte[] retBytes = "Unknown GET command".getBytes();
    		return retBytes;
    	}
    }

    /**
     * Stores the connection under its "name" property and rewrites the whole properties file; a
     * null argument throws before anything changes.
     */
    private void addConnection(Properties connectionProperties) throws BridgeException
    {
        // Store the connection properties and persist the configuration.
        // This will throw exceptions up to the client if something goes wrong.

        if (connectionProperties == null) throw new BridgeException(2064L);

        String connName = connectionProperties.getProperty("name");
        bridge.getProtocolHandlerPropertiesTable().add(connName, connectionProperties);
        saveProperties();
    }

    private void deleteConnection(String connectionName) throws BridgeException
    {
        // The table is changed first, so a failing save still leaves the deletion in the running
        // bridge.
        bridge.getProtocolHandlerPropertiesTable().delete(connectionName);
        saveProperties();
    }

    /**
     * This method attempts to add the mediation configuration persistently and for the running instance
     * of the bridge.
     * 
     * @param transformationProperties
     * @throws BridgeException
     */
    private void addTransformation(Properties transformationProperties) throws BridgeException
    {
        // This will throw exceptions up to the client if something goes wrong.

        if (transformationProperties == null) throw new BridgeException(2065L);

        String transName = transformationProperties.getProperty("name");
        // Keyed by the "name" property, like connections.
        bridge.getMediationPropertiesTable().add(transName, transformationProperties);
        saveProperties();
    }

    private void deleteTransformation(String transformationName) throws BridgeException
    {
        bridge.getMediationPropertiesTable().delete(transformationName);
        saveProperties();
    }

    private void addRoute(Properties routeProperties) throws BridgeException
    {
        // Create a Route and a suitable List entry.
        // This will throw exceptions up to the client if something goes wrong.

        if (routeProperties == null) throw new BridgeException(2066L);

        // The properties are appended to the route properties list before the Route is built, so a
        // later failure leaves that entry in place.
        bridge.getRoutePropertiesList().add(routeProperties);
        final String srcConnectionName = routeProperties.getProperty("source.connection");
        final Properties srcConnectionProperties = (Properties)bridge.getProtocolHandlerPropertiesTable().get(srcConnectionName);
        // The new route's index is the table size before adding, which is its position once
        // appended; for example, three routes give index 3.
        int index = bridge.getRouteTable().size();
        Route route = new Route(routeProperties, index);
        bridge.getRouteTable().add(route);
        // Initialised only after it is in the route table, then the configuration is saved.
        route.initialise();
        saveProperties();
    }

    private void deleteRoute(String routeName) throws BridgeException
    {
    	// The private lookup throws for an unknown name, so the table is left unchanged and no
    	// save happens.
    	bridge.getRouteTable().remove(getRouteByName(routeName));
        saveProperties();
    }

    /**
     * Linear scan returning the first route whose name equals the argument; otherwise it throws
     * 2602 with the name.
     */
    private Route getRouteByName(String routeName) throws BridgeException
    {
        final ArrayList routes = bridge.getRouteTable();
        final Iterator i = routes.listIterator();
        boolean notfound = true;

        while (i.hasNext() && notfound)
        {
            final Route r = (Route)i.next();
            if (routeName.equals(r.getName()))
            {
                notfound = false;
                return r;
            }
        }

        throw new BridgeException(2602L, new Object[]{routeName});
    }

    /**
     * One key per line, each ending in a newline; an empty table gives "", and Hashtable key order
     * is not defined.
     */
    private String encodeKeyNames(Hashtable table)
    {
        final Enumeration names = table.keys();
        final StringBuffer out = new StringBuffer();

        while (names.hasMoreElements())
        {
            final String name = (String)names.nextElement();
            out.append(new StringBuffer().append(name).append("\n").toString());
        }

        return out.toString();
    }

    private String encodeRouteNames(ArrayList list)
    {
        final Iterator names = list.listIterator();
        final StringBuffer out = new StringBuffer();

        while (names.hasNext())
        {
            final String name = ((Route)names.next()).getName();
            out.append(new StringBuffer().append(name).append("\n").toString());
        }

        return out.toString();
    }

    /**
     * Each object's "key = value" lines end in a newline, and the extra "\n\n" leaves two empty
     * lines before the next object.
     */
    private String encodeIterator(Iterator names, boolean routeType)
    {
        final StringBuffer out = new StringBuffer();

        while (names.hasNext())
        {
            Properties props = null;
            if (routeType)
            {
                final Route route = (Route)names.next();
                props = route.getProperties();
            }
            else
            {
                props = ((Properties)names.next());
            }

            out.append(encodeProperties(props));
            out.append("\n\n");
        }
        return out.toString();
    }

    /**
     * One "key = value" line per entry in Hashtable key order; null gives "", which is what
     * unknown names produce.
     */
    private String encodeProperties(Properties props)
    {
        final StringBuffer out = new StringBuffer();

        if (props != null)
        {
            final Enumeration i = props.keys();
            while (i.hasMoreElements())
            {
                final String prop = (String)i.nextElement();
                final String val = (String)props.get(prop);
                out.append(prop).append(" = ").append(val).append("\n");
            }
        }

        return out.toString();
    }

    /**
     * Properties.load accepts "key=value", "key = value" and "key: value" lines, so the output of
     * encodeProperties loads back to the same pairs; a read failure becomes BridgeException 2093.
     */
    private Properties decodeProperties(String propsString)
    throws BridgeException
    {
        final Properties properties = new Properties();
        // The text is encoded with the default charset while Properties.load(InputStream) reads
        // the bytes as ISO 8859-1.
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(propsString.getBytes());

        try
        {
            properties.load(inputStream);
        }
        catch (IOException e)
        {
            throw new BridgeException(2093L, new Object[]{e.toString()});
        }

        return properties;
    }

    /**
     * Only queues the message and wakes the responder; publishing happens later on the responder
     * thread, in queue order.
     */
    private void enqueueResponse(String topic, String message) throws BridgeException
    {
        queue.add(new String[]{topic, message});
        synchronized(waitLock)
        {
            waitLock.notify();
        }
    }

    /**
     * Rewrites bridge.properties from scratch: heading and separator, then connection.N, route.N
     * and transformation.N sections, then the admin properties through Properties.store. Any I/O
     * failure becomes BridgeException 2093 with the error text.
     */
    private void saveProperties() throws BridgeException
    {
        // Construct the config file name
        final String dataDir = bridge.getDataDirectory();
        final String configFile = new StringBuffer().append(dataDir)
                                                    .append(File.separator)
                                                    .append("bridge.properties")
                                                    .toString();
        FileOutputStream out = null;
        try
        {
            Bridge.getTrace().traceOneArg((byte) 1, this, (short) 1411, configFile);
            // FileOutputStream truncates an existing file, so the file holds only what this call
            // writes.
            out = new FileOutputStream(configFile);

            // Write out reference info to start the file
            out.write(HEADING.getBytes());
            out.write(OBJECT_SEPARATOR.getBytes());

            addProperties(bridge.getProtocolHandlerPropertiesTable().values().iterator(), "connection", out);
            addProperties(bridge.getRouteTable().listIterator(), "route", out);
            addProperties(bridge.getMediationPropertiesTable().values().iterator(), "transformation", out);
            final Properties adminProperties = bridge.getAdminProperties();
            // admin.topic is removed from the returned admin properties before storing, so it is
            // not written.
            adminProperties.remove("admin.topic");
            adminProperties.store(out, "Admin properties");

            out.flush();
            out.close();
        }
        catch (FileNotFoundException e)
        {
            throw new BridgeException(2093L, new Object[]{e.toString()});
        }
        catch (IOException e)
        {
            throw new BridgeException(2093L, new Object[]{e.toString()});
        }
        finally
        {
            try
            {
                // Also runs after the close in the try; closing a FileOutputStream again does
                // nothing.
                if (out != null) out.close();
            }
            catch (IOException e) {}
        }
    }

    /**
     * Numbers objects from 0 within each prefix and unwraps Route objects to their properties; a
     * newline ends the section even when it is empty.
     */
    private void addProperties(Iterator objectPropertiesEnum, String prefix, FileOutputStream out)
    throws IOException
    {
        int i = 0;

        while (objectPropertiesEnum.hasNext())
        {
            Properties objectProperties = null;
            final Object objectProps = objectPropertiesEnum.next();

            if (objectProps instanceof Route)
            {
                objectProperties = ((Route)objectProps).getProperties();
            }
            else
            {
                objectProperties = (Properties)objectProps;
            }

            writeProperties(out, prefix, objectProperties, i);
            i++;
        }
        out.write("\n".getBytes());
    }

    /**
     * Writes a "#route.2 properties" style title, then one line per key; for prefix "route", index
     * 2 and source.connection=c1 the line is "route.2.source.connection=c1".
     */
    private void writeProperties(FileOutputStream out, String prefix, Properties objectProperties, int i)
    throws IOException
    {
        // Construct the title for this object
        final String title = new StringBuffer().append("#").append(prefix).append(".").append(i).append(" properties").toString();
        out.write(title.getBytes());
        out.write("\n".getBytes());

        // Write out all properties except those coming from the master Bridge properties
        final Enumeration keys = objectProperties.keys();
        while (keys.hasMoreElements())
        {
            final String key = (String)keys.nextElement();

            // These three keys are skipped and not written to the file.
            if (!key.equals("bridge.data.dir") &&
                !key.equals("connectionID") &&
                !key.equals("route.name"))
            {
                final String value = objectProperties.getProperty(key);
                final String line = new StringBuffer().append(prefix)
                                                      .append(".")
                                                      .append(i)
                                                      .append(".")
                                                      .append(key)
                                                      .append("=")
                                                      .append(value)
                                                      .append("\n")
                                                      .toString();
                out.write(line.getBytes());
            }
        }
        out.write("\n".getBytes());
    }

	/**
	 * Called when the broker connection drops; connect(true) retries every 5 s until connected and
	 * logged in with a new channel, or until stop clears running.
	 */
	public void connectionLost() throws Exception {
		Bridge.getTrace().traceNoArgs((byte) 1, this, (short) 1403);
		connect(true);
	}

}
