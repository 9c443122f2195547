package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the shared caches: one distributed cache client per region and one local memory cache
 * per region and type; the configuration applies when a cache is first created.
 */
public class CacheFactory {
	private static final CacheFactory common = new CacheFactory();

	private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();
	private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return common;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		// The policy is ignored, and a null region becomes the key "null".
		return distributeCaches.computeIfAbsent(String.valueOf(region), k -> new DistributeSessionlessCache());
	}

	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
		// Later calls with the same region and type get the first cache and their config is
		// ignored; computeIfAbsent creates at most one cache per key.
		return localCaches.computeIfAbsent(region + "." + type, k -> new LocalMemoryCache(config));
	}
}
