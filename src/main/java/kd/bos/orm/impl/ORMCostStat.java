package kd.bos.orm.impl;

/**
 * Per-thread time spent in ORM calls (trace) and in their engine work (sql); nested calls count
 * once, in the outermost pair.
 */
public class ORMCostStat {
	/**
	 * One instance per thread, never removed, so the counters need no synchronisation.
	 */
	private static final ThreadLocal<ORMCostStat> current = ThreadLocal.withInitial(ORMCostStat::new);
	private int traceDepth, sqlDepth, traceCount, sqlCount;
	private long traceStart, sqlStart, traceNanos, sqlNanos;

	public static ORMCostStat get() {
		return current.get();
	}

	public void beginTrace() {
		// Only the outermost begin and end pair measures time. An extra end makes the depth
		// negative, and later pairs are then not counted.
		if (traceDepth++ == 0) {
			traceStart = System.nanoTime();
		}
	}

	public void endTrace() {
		if (--traceDepth == 0) {
			traceNanos += System.nanoTime() - traceStart;
			traceCount++;
		}
	}

	public void beginSql() {
		if (sqlDepth++ == 0) {
			sqlStart = System.nanoTime();
		}
	}

	public void endSql() {
		if (--sqlDepth == 0) {
			sqlNanos += System.nanoTime() - sqlStart;
			sqlCount++;
		}
	}

	@Override
	public String toString() {
		// Nanoseconds are divided down to whole milliseconds, truncated: 1999999 ns shows as 1ms.
		return "trace " + traceCount + " calls " + traceNanos / 1000000 + "ms, sql " + sqlCount + " calls " + sqlNanos / 1000000 + "ms";
	}
}
