/*
 * Checks first-failure data capture. An ffdc call on the bridge's log writes one FFDC. file under
 * the data folder's dump directory, holding the exception and a note of the trace file. javaDump
 * given a null second argument writes nothing to its stream. Shutting down after each test resets
 * the shared Bridge singleton.
 */
package com.ibm.micro.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * First-failure data capture of the bridge.
 */
public class BridgeFFDCTest {

	@After
	public void shutdownBridge() {
		Bridge.getBridge().shutdown();
	}

	@Test
	public void ffdcWritesItsFileToDump() throws Exception {
		// A fresh folder means the dump directory can hold exactly one FFDC file.
		File dir = Files.createTempDirectory("ffdc").toFile();
		Bridge bridge = Bridge.getBridge();
		bridge.setDataDirectory(dir.getPath());
		bridge.getLog().ffdc(2052L, new Object[] { "PUBLISH", "tcp://x", "boom" }, new IllegalStateException("boom"));
		// The filter counts only names starting with FFDC., not other files in dump.
		File[] dumps = new File(dir, "dump").listFiles((d, name) -> name.startsWith("FFDC."));
		assertEquals(1, dumps.length);
		String text = new String(Files.readAllBytes(dumps[0].toPath()));
		assertTrue(text, text.contains("IllegalStateException: boom"));
		assertTrue(text, text.contains("Trace recorded in file:"));
	}

	@Test
	public void javaDumpWithoutABridgeOnlyReports() throws Exception {
		File file = File.createTempFile("ffdc", ".txt");
		FileOutputStream out = new FileOutputStream(file);
		BridgeFFDC.javaDump(0L, null, out);
		out.close();
		// The stream is closed before the length check, so an empty file shows javaDump wrote
		// nothing.
		assertEquals(0, file.length());
	}
}
