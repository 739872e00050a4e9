/*
 * Checks the built-in transformations without moving messages. routes builds one route per
 * transformation, each running a transformation t<i> of the given class with an optional
 * parameter. The bridge is only initialised, never started, and each route's messageArrived is
 * called directly with a message whose resource and source resource are in/a. Shutdown after each
 * test lets the next one initialise the singleton again.
 */
package com.ibm.micro.bridge.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.micro.bridge.Bridge;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.BridgeRouteTest;
import com.ibm.micro.bridge.Route;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * The built-in transformations, as the routes of an initialised bridge run them after the
 * route's target resource name.
 */
public class TransformationTest {

	static final String PACKAGE = "com.ibm.micro.bridge.transformation.";

	@After
	public void shutdownBridge() {
		Bridge.getBridge().shutdown();
	}

	/** Route i of the bridge runs transformation i with the given parameter. */
	static Properties routes(String[][] transformations) {
		Properties p = BridgeRouteTest.bridgeProperties(BridgeRouteTest.SOURCE_PORT, BridgeRouteTest.TARGET_PORT);
		// Route 0 overwrites the keys bridgeProperties gave r0 but keeps its source QoS of 2.
		for (int i = 0; i < transformations.length; i++) {
			p.put("transformation." + i + ".name", "t" + i);
			p.put("transformation." + i + ".class", PACKAGE + transformations[i][0]);
			p.put("route." + i + ".name", "r" + i);
			p.put("route." + i + ".source.connection", "src");
			p.put("route." + i + ".target.connection", "tgt");
			p.put("route." + i + ".source.resource.0.name", "in/#");
			p.put("route." + i + ".transformation.0.name", "t" + i);
			// A one-element row carries no parameter, as for SetResourceNameFromSource.
			if (transformations[i].length > 1) {
				// For example, {"AddPrefixToResourceName", "input", "pre/"} yields
				// route.0.transformation.0.input=pre/.
				p.put("route." + i + ".transformation.0." + transformations[i][1], transformations[i][2]);
			}
		}
		return p;
	}

	@Test
	public void eachBuiltInTransformationSetsTheResourceName() throws Exception {
		Properties p = routes(new String[][] { { "AddPrefixToResourceName", "input", "pre/" },
				{ "AddSuffixToResourceName", "input", "/suf" }, { "SetResourceName", "input", "fixed" },
				{ "SetResourceNameFromSource" } });
		// The target name is applied before the transformations: route 1 turns other into
		// other/suf, and route 3 puts other back to the source name in/a.
		p.put("route.1.target.resource.name", "other");
		p.put("route.3.target.resource.name", "other");
		Bridge bridge = Bridge.getBridge();
		bridge.initialise(p);
		String[] expected = { "pre/in/a", "other/suf", "fixed", "in/a" };
		for (int i = 0; i < expected.length; i++) {
			BridgeMessageImp message = new BridgeMessageImp("in/a", "x".getBytes(), new Properties());
			// Route 3 reads the source resource name, so it is set explicitly here.
			message.setSourceResourceName("in/a");
			Route route = Route.getRouteByName(bridge.getRouteTable(), "r" + i);
			assertEquals(expected[i], route.messageArrived(message).getResourceName());
		}
	}

	@Test
	public void missingParameterFailsTheRoute() {
		try {
			// AddPrefixToResourceName without input must fail initialise with id 2091, whose first
			// insert names the missing key.
			Bridge.getBridge().initialise(routes(new String[][] { { "AddPrefixToResourceName" } }));
			fail("route made without its prefix");
		} catch (BridgeException e) {
			assertEquals(2091L, e.getMsgId());
			assertEquals("input", e.getInserts()[0]);
		}
	}
}
