// Stand-in for the platform's configuration: settings are system properties; ConfigurationUtil.set changes one
// and tells the listeners observing its key.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfigurationUtil {
	private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

	private ConfigurationUtil() {
	}

	public static String getString(String key) {
		return System.getProperty(key);
	}

	public static void observeChange(String key, ConfigurationChangeListener listener) {
		LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/** Sets the setting (null clears it), then tells its listeners. */
	public static void set(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
		for (ConfigurationChangeListener listener : LISTENERS.getOrDefault(key, List.of())) {
			listener.onChange(key, value);
		}
	}
}
