package kd.bos.orm.util;

import java.util.concurrent.ConcurrentMap;

import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ForwardingConcurrentMap;

/**
 * A concurrent map whose values are softly referenced: the garbage collector may drop them under
 * memory pressure, and a dropped value reads as absent.
 */
public class ConcurrentReferenceHashMap<K, V> extends ForwardingConcurrentMap<K, V> {
	private final ConcurrentMap<K, V> delegate;

	public ConcurrentReferenceHashMap() {
		// The initial capacity is 16.
		this(16);
	}

	public ConcurrentReferenceHashMap(int initialCapacity) {
		// Keys are held strongly. With soft values the cache compares values by identity, so
		// remove(k, v) and replace(k, old, new) use ==.
		this.delegate = CacheBuilder.newBuilder().initialCapacity(initialCapacity).softValues().<K, V>build().asMap();
	}

	@Override
	protected ConcurrentMap<K, V> delegate() {
		return delegate;
	}
}
