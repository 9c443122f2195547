/*
 * Stand-in for the platform's tracing back end: tracing is on when the system property
 * "trace.enable" is true.
 */
package kd.bos.trace;

public class TraceConfig {
	public static boolean isTypeEnable(String type) {
		return Boolean.getBoolean("trace.enable");
	}

	public static boolean isTagEnable(String type, String tag) {
		return isTypeEnable(type);
	}
}
