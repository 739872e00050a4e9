package com.ibm.micro;

import com.ibm.micro.osgi.MicrobrokerManagementActivator;

/**
 * Stand-in for the broker engine.
 */
public class Microbroker {

	/** Set by the management bundle's activator when the broker runs in OSGi. */
	public static MicrobrokerManagementActivator OSGI_ACTIVATOR = null;
	public static final String CONFIG_FILE = "micro.cfg";
	public static final int DEFAULT_PORT = 1883;

	private String name;
	private String dataDir;
	private int port = DEFAULT_PORT;

	public Microbroker(String name, String dataDir) {
		this.name = name;
		this.dataDir = dataDir;
	}

	public void start() throws Exception {
	}

	public void stop() {
	}

	public int getPort() {
		return port;
	}
}
