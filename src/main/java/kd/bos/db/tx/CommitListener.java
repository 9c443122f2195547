package kd.bos.db.tx;

/**
 * Told after the transaction it was added to has committed; never after a rollback.
 */
public interface CommitListener {
	/**
	 * Called at once when added outside a transaction.
	 */
	void onCommitted();
}
