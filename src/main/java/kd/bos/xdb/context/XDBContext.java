package kd.bos.xdb.context;

import java.util.ArrayList;
import java.util.List;

/**
 * A per-thread scope whose listeners hear of the statements sharded while it is open; closing
 * restores the scope that was open before. With sharding off no statement is sharded.
 */
public class XDBContext implements AutoCloseable {
	private static final ThreadLocal<XDBContext> current = new ThreadLocal<>();
	/**
	 * Field initializers run before the constructor body, so this captures the outer scope before
	 * this one replaces it.
	 */
	private final XDBContext previous = current.get();
	private final List<ShardingListener> listeners = new ArrayList<>();
	private boolean closed;

	public XDBContext() {
		current.set(this);
	}

	public void addShardingListener(ShardingListener listener) {
		listeners.add(listener);
	}

	@Override
	public void close() {
		// A second close does nothing, so it cannot overwrite a scope opened on this thread since.
		if (!closed) {
			closed = true;
			// Restores this scope's predecessor even when a scope opened later is still current.
			current.set(previous);
		}
	}
}
