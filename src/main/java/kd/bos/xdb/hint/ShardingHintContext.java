package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * A per-thread hint telling the sharding engine which shards the next statements need; a barrier
 * hides an outer hint. {@link #set()} makes it the thread's current one and {@link #close()}
 * restores the one before; both may repeat. With sharding off the hint changes no SQL.
 */
public class ShardingHintContext implements AutoCloseable {
	private static final ThreadLocal<ShardingHintContext> current = new ThreadLocal<>();
	private final String table;
	private final HintCondition[] conditions;
	private final boolean barrier;
	/**
	 * Set only while this hint is current; close clears it so the outer hint is not held
	 * afterwards.
	 */
	private ShardingHintContext previous;
	private boolean isSet;

	private ShardingHintContext(String table, HintCondition[] conditions, boolean barrier) {
		this.table = table;
		this.conditions = conditions;
		this.barrier = barrier;
	}

	public static ShardingHintContext get() {
		return current.get();
	}

	/**
	 * The hint is current as soon as this returns; close it, as in try-with-resources, to bring
	 * back the outer hint.
	 */
	public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
		ShardingHintContext c = new ShardingHintContext(table, conditions, false);
		c.set();
		return c;
	}

	/**
	 * A barrier has no table and no conditions, so isHintForTable is false for every table.
	 */
	public static ShardingHintContext createBarrierAndSet() {
		ShardingHintContext c = new ShardingHintContext(null, null, true);
		c.set();
		return c;
	}

	public void set() {
		// A repeated set is ignored; otherwise previous would become this hint itself and close
		// could never leave it.
		if (!isSet) {
			previous = current.get();
			current.set(this);
			isSet = true;
		}
	}

	@Override
	public void close() {
		if (isSet) {
			isSet = false;
			// Brings back what was current when set ran, even if a hint set later is still
			// current.
			current.set(previous);
			previous = null;
		}
	}

	public boolean isHintForTable(String tableName) {
		// Table names compare ignoring case; a null table or a null argument gives false.
		return !barrier && table != null && table.equalsIgnoreCase(tableName);
	}

	public boolean isBarrier() {
		return barrier;
	}

	/** A barrier hints nothing. */
	public boolean isSkipHint() {
		return barrier;
	}

	/** The sharding rule of the hinted table: none, as no table is sharded. */
	public ShardingConfig findHintConfig() {
		return null;
	}

	/** The shard indexes the conditions select under the rule; null when there is no rule. */
	public long[] tryShardingIndex(ShardingConfig config) {
		return null;
	}

	@Override
	public String toString() {
		// A hint on t_a with one condition prints as "t_a[fid in_range 5]".
		return barrier ? "barrier" : table + java.util.Arrays.toString(conditions);
	}
}
