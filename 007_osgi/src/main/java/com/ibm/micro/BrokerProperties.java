package com.ibm.micro;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.ibm.micro.diagnostics.MbException;

/**
 * The settings of one broker, read from its configuration file
 * (<code>&lt;dataDir&gt;/&lt;brokerName&gt;/micro.cfg</code>).
 */
public class BrokerProperties {

	private Properties properties = new Properties();

	/**
	 * Loads the broker's configuration file.
	 * @param cfgFile the path of the configuration file
	 * @throws MbException if the file cannot be read
	 */
	public BrokerProperties(String cfgFile) throws MbException {
		try (InputStream in = new FileInputStream(cfgFile)) {
			properties.load(in);
		} catch (IOException e) {
			throw new MbException("Cannot read the broker configuration file " + cfgFile, e);
		}
	}

	/**
	 * @return the value of the setting, or null when the file has none
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
