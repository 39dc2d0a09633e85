// Stand-in for the platform's local memory cache: entries live for the configured timeout after they are
// put, and past the item limit the least recently used entry is dropped.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
	private final long timeoutMillis;
	private final int maxItemSize;
	private final Map<String, Item> items;

	LocalMemoryCache(CacheConfigInfo info) {
		this.timeoutMillis = info.getTimeout() * 1000L;
		this.maxItemSize = info.getMaxItemSize();
		this.items = new LinkedHashMap<String, Item>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Item> eldest) {
				return maxItemSize > 0 && size() > maxItemSize;
			}
		};
	}

	public synchronized Object get(String key) {
		Item item = items.get(key);
		if (item == null) {
			return null;
		}
		if (item.expireAt > 0 && System.currentTimeMillis() > item.expireAt) {
			items.remove(key);
			return null;
		}
		return item.value;
	}

	public synchronized void put(String key, Object value) {
		items.put(key, new Item(value, timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : 0));
	}

	public synchronized void remove(String... keys) {
		for (String key : keys) {
			items.remove(key);
		}
	}

	public synchronized void clear() {
		items.clear();
	}

	private static final class Item {
		final Object value;
		final long expireAt;

		Item(Object value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}
	}
}
