package kd.bos.xdb.context;

import kd.bos.xdb.engine.ShardingResult;

/**
 * Told how a statement was routed to shard tables.
 */
@FunctionalInterface
public interface ShardingListener {
	/**
	 * One result per routed statement, each with its parsed form and its SQL per shard.
	 */
	void onSharded(ShardingResult[] results);
}
