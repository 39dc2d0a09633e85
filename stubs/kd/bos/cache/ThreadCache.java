// Stand-in for the platform's per-thread cache: values kept for the current thread until it is cleared.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadCache {
	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private ThreadCache() {
	}

	public static Object get(String key) {
		return VALUES.get().get(key);
	}

	/** The cached value, built by the loader and kept on first use; the loader may itself use this cache. */
	@SuppressWarnings("unchecked")
	public static <T> T get(String key, CacheLoader<T> loader) {
		T value = (T) VALUES.get().get(key);
		if (value == null) {
			value = loader.load();
			VALUES.get().put(key, value);
		}
		return value;
	}

	public static void put(String key, Object value) {
		VALUES.get().put(key, value);
	}

	/** Drops every value of the current thread. */
	public static void clear() {
		VALUES.remove();
	}
}
