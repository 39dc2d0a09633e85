// Stand-in for the platform's distributed cache without session: held in memory, shared by everyone using
// the same region; each key holds a value or fields, and lives for the timeout of its last put.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {
	private final Map<String, Item> items = new HashMap<>();

	DistributeSessionlessCache() {
	}

	public synchronized Object get(String key) {
		Item item = live(key);
		return item == null ? null : item.value;
	}

	public synchronized Object get(String key, String field) {
		Item item = live(key);
		return item == null ? null : item.fields.get(field);
	}

	public synchronized void put(String key, String value, int timeoutSeconds) {
		Item item = items.computeIfAbsent(key, k -> new Item());
		item.value = value;
		item.expireAt = System.currentTimeMillis() + timeoutSeconds * 1000L;
	}

	public synchronized void put(String key, String field, String value, int timeoutSeconds) {
		Item item = items.computeIfAbsent(key, k -> new Item());
		item.fields.put(field, value);
		item.expireAt = System.currentTimeMillis() + timeoutSeconds * 1000L;
	}

	public synchronized void remove(String key) {
		items.remove(key);
	}

	public synchronized void remove(String key, String field) {
		Item item = items.get(key);
		if (item != null) {
			item.fields.remove(field);
		}
	}

	private Item live(String key) {
		Item item = items.get(key);
		if (item != null && System.currentTimeMillis() > item.expireAt) {
			items.remove(key);
			return null;
		}
		return item;
	}

	private static final class Item {
		Object value;
		final Map<String, Object> fields = new HashMap<>();
		long expireAt;
	}
}
