package com.welrerio.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings of the library, read once from configuration.properties on the classpath
 */

public class Configuration {
	private static final Log log = LogFactory.getLog(Configuration.class);

	private static Configuration instance = null;

	private Properties properties = new Properties();

	private Configuration() {
		try (InputStream in = Configuration.class.getClassLoader()
				.getResourceAsStream("configuration.properties")) {
			if (in == null) {
				log.error("configuration.properties not found on the classpath");
			} else {
				properties.load(in);
			}
		} catch (Exception e) {
			log.error("failed to load configuration.properties", e);
		}
	}

	public static synchronized Configuration getInstance() {
		if (instance == null) {
			instance = new Configuration();
		}
		return instance;
	}

	/**
	 * @param key
	 * @return the value, or null when unset
	 */
	public String getConfiguration(String key) {
		return properties.getProperty(key);
	}

	/**
	 * @param key
	 * @return the value as a Long, or null when unset
	 */
	public Long getLongConfiguration(String key) {
		String value = getConfiguration(key);
		if (value == null) {
			return null;
		}
		return Long.valueOf(value.trim());
	}
}
