package kd.bos.util;

/**
 * Called when a configuration key changes.
 */
@FunctionalInterface
public interface ConfigurationChangeListener {
	/**
	 * newValue is null when the key was removed. The call runs on the thread that made the change.
	 */
	void onChange(Object key, Object newValue);
}
