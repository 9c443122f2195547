package kd.bos.orm.datasync;

/**
 * Marks the current thread as running ORM writes in a transaction, until closed.
 */
public class DtsThreadContext implements AutoCloseable {
	private static final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);

	/**
	 * Contexts nest per thread, so each create needs exactly one close; try-with-resources ensures
	 * it.
	 */
	public static DtsThreadContext create() {
		depth.set(depth.get() + 1);
		return new DtsThreadContext();
	}

	@Override
	public void close() {
		depth.set(depth.get() - 1);
	}
}
