/*
 * Stand-in for the client of the distributed cache server: an in-process store of types, each a
 * hash of string fields with a time to live that every put resets.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
	private final Map<String, Entry> types = new ConcurrentHashMap<>();

	private static final class Entry {
		final Map<String, String> fields = new ConcurrentHashMap<>();
		volatile long expireAt;
	}

	private Map<String, String> fields(String type) {
		Entry entry = types.get(type);
		if (entry != null && entry.expireAt < System.currentTimeMillis()) {
			types.remove(type, entry);
			return null;
		}
		return entry == null ? null : entry.fields;
	}

	public Object get(String type, String key) {
		Map<String, String> fields = fields(type);
		return fields == null ? null : fields.get(key);
	}

	/**
	 * The values of the keys in their order, null for each miss.
	 */
	public List<String> get(String type, String[] keys) {
		Map<String, String> fields = fields(type);
		List<String> values = new ArrayList<>(keys.length);
		for (String key : keys) {
			values.add(fields == null ? null : fields.get(key));
		}
		return values;
	}

	public Map<String, String> getAll(String type) {
		Map<String, String> fields = fields(type);
		return fields == null ? new HashMap<>() : new HashMap<>(fields);
	}

	public void put(String type, Map<String, String> keyValues, int timeoutSeconds) {
		Entry entry = types.compute(type, (k, old) -> old == null || old.expireAt < System.currentTimeMillis() ? new Entry() : old);
		entry.fields.putAll(keyValues);
		entry.expireAt = System.currentTimeMillis() + timeoutSeconds * 1000L;
	}

	public void put(String type, String key, Object value, int timeoutSeconds) {
		Map<String, String> one = new HashMap<>();
		one.put(key, String.valueOf(value));
		put(type, one, timeoutSeconds);
	}

	public void remove(String type, String[] keys) {
		Map<String, String> fields = fields(type);
		if (fields != null) {
			for (String key : keys) {
				fields.remove(key);
			}
		}
	}

	public void remove(String[] types) {
		for (String type : types) {
			remove(type);
		}
	}

	public void remove(String type) {
		types.remove(type);
	}
}
