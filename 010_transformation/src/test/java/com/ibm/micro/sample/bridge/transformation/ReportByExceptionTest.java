/*
 * Checks report by exception: the transformation returns the same message object when its body
 * differs from the last one it saw, and null when the body repeats.
 */
package com.ibm.micro.sample.bridge.transformation;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.transformation.Transformation;

import java.util.Properties;

import org.junit.Test;

/**
 * Report by exception passes a message only when its body changes.
 */
public class ReportByExceptionTest {

	static BridgeMessage message(String body) {
		return new BridgeMessageImp("t", body.getBytes(), new Properties());
	}

	@Test
	public void dropsARepeatedBody() throws Exception {
		Transformation rbe = new ReportByExceptionFactory().getTransformation();
		rbe.initialise(new Properties());
		BridgeMessage first = message("20");
		assertSame(first, rbe.doTransformation(first));
		// A new message with the same body "20" is dropped.
		assertNull(rbe.doTransformation(message("20")));
		BridgeMessage changed = message("21");
		// "21" differs from the last body, so it passes through unchanged.
		assertSame(changed, rbe.doTransformation(changed));
	}
}
