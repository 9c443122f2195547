/*
 * Stand-in for the platform's metrics back end: timers kept in memory by name.
 */
package kd.bos.metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricSystem {
	private static final Map<String, Timer> timers = new ConcurrentHashMap<>();

	public static Timer timer(String name) {
		return timers.computeIfAbsent(String.valueOf(name), k -> new Timer());
	}
}
