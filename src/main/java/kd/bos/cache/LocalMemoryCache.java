package kd.bos.cache;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * An in-process cache holding values by reference; entries expire after the configured timeout
 * and the least recently used go beyond the maximum size.
 */
public class LocalMemoryCache {
	private final Cache<String, Object> cache;

	LocalMemoryCache(CacheConfigInfo config) {
		CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
		// The timeout counts from the last write, not the last read.
		if (config.getTimeout() > 0) {
			builder.expireAfterWrite(config.getTimeout(), TimeUnit.SECONDS);
		}
		if (config.getMaxItemSize() > 0) {
			// Beyond this size Guava evicts entries, roughly least recently used first.
			builder.maximumSize(config.getMaxItemSize());
		}
		cache = builder.build();
	}

	public Object get(String key) {
		// Returns null when the key is absent or has expired.
		return cache.getIfPresent(key);
	}

	public void put(String key, Object value) {
		cache.put(key, value);
	}

	public void remove(String... keys) {
		for (String key : keys) {
			cache.invalidate(key);
		}
	}
}
