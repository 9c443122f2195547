/*
 * A generic thread-safe map backed by a Guava cache with a size bound, where getOrAdd creates
 * missing values on demand through a factory.
 */
package kd.bos.orm.datamanager;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentMap;

import kd.bos.dataentity.IFunction;

/** 线程安全的对象缓存集合类 */
@SuppressWarnings("unchecked")
public final class ObjectCache<K, V> {

	/** 创建线程安全的对象缓存集合类 */
	public static <K, V> ObjectCache<K, V> create() {
		return new ObjectCache<K, V>();
	}

	private ConcurrentMap<K, V> cache;

	private static final int CPU_NUM = Runtime.getRuntime().availableProcessors();

	private ObjectCache() {
		// The concurrency level is one less than the CPU count, with a floor of 1. maximumSize
		// lets entries be evicted once the cache nears 65536, so getOrAdd may rebuild a value it
		// built before.
		Cache<K, V> cc = CacheBuilder.newBuilder().concurrencyLevel(Math.max(CPU_NUM - 1, 1)).initialCapacity(16)
				.maximumSize(65536).build();

		cache = cc.asMap();
	}

	public int size() {
		return cache.size();
	}

	public V remove(K key) {
		return cache.remove(key);
	}

	/** 删除所有缓存项 */
	public void clear() {
		cache.clear();
	}

	public V getOrAdd(K key, IFunction<K, V> valueFactory) {
		return cache.computeIfAbsent(key, k -> {
			return valueFactory.apply(k);
		});

	}

}
