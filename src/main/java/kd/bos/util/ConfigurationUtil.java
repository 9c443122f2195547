/*
 * Reads settings from JVM system properties, treats blank values as unset, and parses numbers and
 * booleans with fallbacks. Listeners register per key in a shared map, and set calls them after it
 * changes the property. A property changed directly through System.setProperty notifies no
 * listener.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Configuration backed by JVM system properties. Observers are told of changes made through
 * {@link #set(String, String)}.
 */
public final class ConfigurationUtil {
	private static final Log log = LogFactory.getLog(ConfigurationUtil.class);
	private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

	private ConfigurationUtil() {
	}

	public static String getString(String key) {
		return System.getProperty(key);
	}

	public static String getString(String key, String defaultValue) {
		String value = System.getProperty(key);
		return value == null || value.trim().isEmpty() ? defaultValue : value;
	}

	public static int getInteger(String key, int defaultValue) {
		// Parses the value as a long, then narrows it with an int cast.
		return (int) getLong(key, defaultValue);
	}

	public static long getLong(String key, long defaultValue) {
		String value = getString(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Surrounding spaces are trimmed, so " 42 " gives 42. Text such as "4k" logs a warning
			// and returns the default.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			log.warn("configuration " + key + " is not a number: " + value);
			return defaultValue;
		}
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, null);
		return value == null ? defaultValue : "true".equalsIgnoreCase(value.trim());
	}

	/**
	 * Gives the current value at once and every later one.
	 */
	public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> onValue) {
		onValue.accept(getBoolean(key, defaultValue));
		// The listener reads the property again instead of using the notified value, so a removed
		// key falls back to defaultValue.
		observeChange(key, (k, v) -> onValue.accept(getBoolean(key, defaultValue)));
	}

	public static void observeString(String key, String defaultValue, Consumer<String> onValue) {
		onValue.accept(getString(key, defaultValue));
		observeChange(key, (k, v) -> onValue.accept(getString(key, defaultValue)));
	}

	/**
	 * The listener hears of later changes only.
	 */
	public static void observeChange(String key, ConfigurationChangeListener listener) {
		// Copy-on-write lists let set iterate while other threads add listeners.
		listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/**
	 * Sets a value (null removes it) and notifies the key's observers.
	 */
	public static void set(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
		// Each listener runs in its own try, so one failure is logged and the rest still run.
		for (ConfigurationChangeListener listener : listeners.getOrDefault(key, new CopyOnWriteArrayList<>())) {
			try {
				listener.onChange(key, value);
			} catch (Exception e) {
				log.error("configuration listener of " + key + " failed", e);
			}
		}
	}
}
