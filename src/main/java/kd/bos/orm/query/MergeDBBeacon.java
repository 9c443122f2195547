package kd.bos.orm.query;

/**
 * Marks the points where a query may skip properties silently (missing filter, order or group-by
 * properties). It is a hook for diagnostics and keeps no state.
 */
public class MergeDBBeacon {
	/**
	 * Static hook only; it is never instantiated.
	 */
	private MergeDBBeacon() {
	}

	/**
	 * Empty on purpose, so callers may call it on any path without side effects.
	 */
	public static void markAboutHandleAllFilterAndOrderAndGroupBy() {
		// Nothing to record: the silent path logs its own message.
	}
}
