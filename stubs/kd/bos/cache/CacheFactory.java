// Stand-in for the platform's cache factory: one in-memory cache per region and type, made on first request
// with the settings then given.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();

	private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
	private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();

	private CacheFactory() {
	}

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
		return localCaches.computeIfAbsent(region + '/' + type, k -> new LocalMemoryCache(info));
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return distributeCaches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
	}
}
