package kd.bos.db.tx;

/**
 * A caller's hold on a transaction. Closing the handle that began it commits, or rolls back when
 * any of its handles was marked; closing a joined handle only passes its mark on.
 */
public class TXHandle implements AutoCloseable {
	private final TX.Scope scope;
	private final boolean owner;
	private boolean closed;

	TXHandle(TX.Scope scope, boolean owner) {
		this.scope = scope;
		this.owner = owner;
	}

	public void markRollback() {
		// Marks the whole transaction; it cannot be unmarked.
		scope.rollback = true;
	}

	@Override
	public void close() {
		// Only the first close acts.
		if (!closed) {
			closed = true;
			// A joined handle ends nothing; its mark is already on the scope.
			if (owner) {
				TX.end(scope);
			}
		}
	}
}
