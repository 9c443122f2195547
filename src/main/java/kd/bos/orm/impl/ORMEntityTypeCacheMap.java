/*
 * Maps entity types by lower-cased name in two layers: a private instance layer and a global layer
 * passed in by the caller. Reads check the instance layer first. Put writes to the global layer
 * and drops any instance entry, so the new type becomes visible. Remove and clear act on both
 * layers. The creation times and thread names are used only by toDumpString.
 */
package kd.bos.orm.impl;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Entity types by lower-cased name: the types set on one ORM instance over the types cached for
 * the whole thread.
 */
public class ORMEntityTypeCacheMap extends AbstractMap<String, IDataEntityType> {
	private final Map<String, IDataEntityType> globalCache;
	private final long globalCreateNanos;
	private final String globalCreateThread;
	private final Map<String, IDataEntityType> instanceCache = new HashMap<>();
	/**
	 * The instance layer's age is measured from construction of this map.
	 */
	private final long instanceCreateNanos = System.nanoTime();
	private final String instanceCreateThread = Thread.currentThread().getName();

	public ORMEntityTypeCacheMap(Map<String, IDataEntityType> globalCache, long createTimeNanos, String createThreadName) {
		this.globalCache = globalCache;
		this.globalCreateNanos = createTimeNanos;
		this.globalCreateThread = createThreadName;
	}

	private static String key(Object name) {
		// Lower-cases with the English locale, so "BILL" and "bill" share one key. A null name
		// stays null.
		return name == null ? null : name.toString().toLowerCase(Locale.ENGLISH);
	}

	public void putInstanceCache(String entityName, IDataEntityType dt) {
		// Shadows the global entry for this map only; other maps sharing the global layer do not
		// see it.
		instanceCache.put(key(entityName), dt);
	}

	@Override
	public IDataEntityType get(Object name) {
		String k = key(name);
		IDataEntityType dt = instanceCache.get(k);
		// With "bill" mapped to A in the instance layer and to B globally, get("BILL") returns A.
		return dt != null ? dt : globalCache.get(k);
	}

	@Override
	public boolean containsKey(Object name) {
		return get(name) != null;
	}

	@Override
	public IDataEntityType put(String name, IDataEntityType dt) {
		String k = key(name);
		// Without this removal, a stale instance entry would keep hiding the newly put global
		// value.
		instanceCache.remove(k);
		return globalCache.put(k, dt);
	}

	@Override
	public IDataEntityType remove(Object name) {
		String k = key(name);
		IDataEntityType a = instanceCache.remove(k), b = globalCache.remove(k);
		// Both layers are cleared; the instance value is the one returned when both had an entry.
		return a != null ? a : b;
	}

	@Override
	public void clear() {
		instanceCache.clear();
		globalCache.clear();
	}

	/** A copy of both layers; changing it does not change the cache. */
	@Override
	public Set<Entry<String, IDataEntityType>> entrySet() {
		Map<String, IDataEntityType> all = new HashMap<>(globalCache);
		all.putAll(instanceCache);
		return all.entrySet();
	}

	public String toDumpString() {
		long now = System.nanoTime();
		// Ages are nanoTime differences divided by 1,000,000, giving milliseconds.
		return "instance cache (age " + (now - instanceCreateNanos) / 1000000 + "ms, thread " + instanceCreateThread + "): "
				+ instanceCache.keySet() + "; thread cache (age " + (now - globalCreateNanos) / 1000000 + "ms, thread "
				+ globalCreateThread + "): " + globalCache.keySet();
	}
}
