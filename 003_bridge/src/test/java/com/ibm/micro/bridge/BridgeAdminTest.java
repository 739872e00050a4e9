/*
 * Drives the administration of a running bridge over MQTT. One broker on port 18900 serves as both
 * the source and the target of route r0. An admin client publishes text commands on
 * $SYS/bridge/channel and reads each answer from the replies queue. Both of its subscriptions feed
 * that one queue, so each test takes the next arrival as the answer to its last command, and
 * commands must be sent one at a time. Setup borrows BridgeRouteTest's static folder and helpers,
 * so that folder must be set before any broker starts.
 */
package com.ibm.micro.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.micro.Microbroker;
import com.ibm.micro.bridge.administration.AdminProcessor;
import com.ibm.micro.trace.format.BridgeFormatTrace;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Administration of a bridge over the stand-in broker's $SYS channel, as an admin client drives it.
 */
public class BridgeAdminTest {

	static final int PORT = 18900;
	static final String CHANNEL = "$SYS/bridge/channel";
	static Microbroker broker;
	static MqttClient admin;
	/**
	 * Each entry is {topic, payload as an ISO-8859-1 string, QoS}, built by
	 * BridgeRouteTest.client; forwarded messages on out and channel replies land here alike.
	 */
	static BlockingQueue<Object[]> replies = new LinkedBlockingQueue<Object[]>();

	@BeforeClass
	public static void startBridge() throws Exception {
		// Must come first: startBroker and startBridge both write below BridgeRouteTest.dir, which
		// stays unset when BridgeRouteTest's own setup has not run.
		BridgeRouteTest.dir = Files.createTempDirectory("admin").toFile();
		// Passing PORT for both ports points the src and tgt connections at this one broker.
		broker = BridgeRouteTest.startBroker("br", PORT);
		// Route r0 takes in/# and publishes it to out on the same broker
		Properties p = BridgeRouteTest.bridgeProperties(PORT, PORT);
		// The target resource name makes anything r0 forwards arrive under topic out, which the
		// admin client subscribes to below.
		p.put("route.0.target.resource.name", "out");
		// The admin processor uses the src connection with these credentials.
		p.put("admin.connection", "src");
		p.put("admin.username", "u");
		p.put("admin.password", "p");
		BridgeRouteTest.startBridge(p);
		admin = BridgeRouteTest.client(PORT, "admin", replies);
		admin.subscribe(CHANNEL, 0);
		admin.subscribe("out", 0);
	}

	@AfterClass
	public static void stopBridge() throws Exception {
		admin.disconnect();
		Bridge.getBridge().shutdown();
		broker.stop();
	}

	/** Publishes a command on the channel and returns the next message that arrives. */
	static String command(String command) throws Exception {
		admin.publish(CHANNEL, command.getBytes(), 0, false);
		// Waits up to 5 seconds; a null arrival fails with the command in the message.
		Object[] reply = replies.poll(5, TimeUnit.SECONDS);
		assertNotNull("no reply to " + command, reply);
		// The payload was decoded as ISO-8859-1, so a one-byte status reply comes back as a single
		// char.
		return (String) reply[1];
	}

	@Test
	public void pingRoutesAndStopAndStartOfARoute() throws Exception {
		assertEquals("OK", command("ping"));
		assertTrue(command("get routes").contains("source.connection = src"));
		assertEquals("OK", command("stop route r0"));
		admin.publish("in/a", "1".getBytes(), 0, false);
		// A stopped route must forward nothing within one second; a forwarded copy would arrive on
		// out and show up here.
		assertNull("stopped route forwarded", replies.poll(1, TimeUnit.SECONDS));
		assertEquals("OK", command("start route r0"));
		admin.publish("in/a", "2".getBytes(), 0, false);
		Object[] forwarded = replies.poll(5, TimeUnit.SECONDS);
		assertNotNull("started route forwards nothing", forwarded);
		assertEquals("out", forwarded[0]);
		// Getting "2" first also shows that message "1", sent while r0 was stopped, was not held
		// and replayed after the restart.
		assertEquals("2", forwarded[1]);
	}

	@Test
	public void addAndDeleteTransformationRewriteTheProperties() throws Exception {
		File saved = new File(new File(BridgeRouteTest.dir, "b"), "bridge.properties");
		// The first line is the command and the lines after it are the transformation's
		// properties.
		assertEquals("OK", command("add transformation\nname=t9\nclass=com.ibm.micro.bridge.transformation.SetResourceName"));
		// The bridge rewrites b/bridge.properties in its data folder; a key ending in .name must
		// now hold t9.
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains(".name=t9"));
		assertTrue(command("get transformation names").contains("t9"));
		assertEquals("OK", command("delete transformation t9"));
		// After the delete, no trace of t9 may remain anywhere in the saved file.
		assertFalse(new String(Files.readAllBytes(saved.toPath())).contains("t9"));
	}

	@Test
	public void setTracelevelAndGetTrace() throws Exception {
		// A level the bridge accepts is answered with "\0", the non-numeric "x" with "\1", and get
		// tracelevel returns level 3 as the single char "\3".
		assertEquals("\0", command("set tracelevel = 3"));
		assertEquals("\3", command("get tracelevel"));
		assertEquals("\1", command("set tracelevel = x"));
		// with tracing off the trace stands still; the one sent to admin follows a status byte
		assertEquals("\0", command("set tracelevel = 0"));
		// ISO-8859-1 turns each char back into one byte unchanged; the first byte is the status,
		// and the rest is written out as a trace file.
		byte[] sent = command("get trace to admin").getBytes(StandardCharsets.ISO_8859_1);
		File received = new File(BridgeRouteTest.dir, "admin.trc");
		Files.write(received.toPath(), Arrays.copyOfRange(sent, 1, sent.length));
		// After its status char, the reply to the file form is the path of the trace the bridge
		// wrote.
		String file = command("get trace to file").substring(1);
		// Both copies go through the formatter, and equal text shows the trace sent to admin
		// matches the one written to file.
		assertEquals(format(file), format(received.getPath()));
	}

	static String format(String trace) throws Exception {
		// The constructor is run only for its side effect of writing trace + ".txt".
		new BridgeFormatTrace(new String[] { "-i", trace, "-o", trace + ".txt" });
		return new String(Files.readAllBytes(new File(trace + ".txt").toPath()));
	}

	@Test
	public void reconnectWhoseLoginGetsNoChannelIsTriedAgain() throws Exception {
		// The processor first connects to broker own on 18902; stopping that broker forces a
		// reconnect, which lands on the plain ServerSocket bound to the same port.
		Microbroker own = BridgeRouteTest.startBroker("own", 18902);
		AdminProcessor processor = new AdminProcessor(Bridge.getBridge(), "tcp://127.0.0.1:18902", "$SYS/own", "u", "p");
		own.stop();
		// Now a server on the port takes MQTT connections but opens no channel
		final ServerSocket server = new ServerSocket(18902);
		final BlockingQueue<Socket> accepted = new LinkedBlockingQueue<Socket>();
		new Thread() {
			public void run() {
				try {
					// The loop ends only when server.close() in the finally block makes accept
					// throw.
					while (true) {
						Socket socket = server.accept();
						// Each accepted socket gets four fixed bytes as its only reply and is kept
						// open by holding it in the queue.
						socket.getOutputStream().write(new byte[] { 0x20, 2, 0, 0 });
						accepted.add(socket);
					}
				} catch (IOException e) {
				}
			}
		}.start();
		try {
			assertNotNull("no reconnect", accepted.poll(15, TimeUnit.SECONDS));
			// the login waits 10 s for the channel, then the connect is tried again after 5 s
			assertNotNull("login without a channel not tried again", accepted.poll(20, TimeUnit.SECONDS));
		} finally {
			// The processor is stopped before the socket is closed, so it does not keep retrying
			// past the test.
			processor.stop();
			server.close();
		}
	}

	@Test
	public void errorReplies() throws Exception {
		// Only the first line counts, so the reply names "frobnicate" without "more".
		assertEquals("Unknown command: frobnicate", command("frobnicate\nmore"));
		// the command is trimmed, so an add with no properties is not known
		assertEquals("Unknown command: add transformation", command("add transformation\n"));
		// An error reply carries the message code, the bridge name and the route that was named.
		assertEquals("ERROR: BRG2602 bridge Route nosuch does not exist.", command("stop route nosuch"));
	}
}
