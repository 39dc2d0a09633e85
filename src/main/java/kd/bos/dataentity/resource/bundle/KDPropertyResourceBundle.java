/*
 * Serves a ResourceBundle's lookups from one Properties table; getKeys lists every string key the
 * table holds.
 */
package kd.bos.dataentity.resource.bundle;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/** 由Properties构成的资源包 */
public class KDPropertyResourceBundle extends ResourceBundle {
	private final Properties properties;

	public KDPropertyResourceBundle(Properties properties) {
		this.properties = properties;
	}

	@Override
	protected Object handleGetObject(String key) {
		// A missing key gives null here, so ResourceBundle tries the parent bundle and then throws
		// MissingResourceException.
		return properties.getProperty(key);
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.enumeration(properties.stringPropertyNames());
	}
}
