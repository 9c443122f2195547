package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * A per-thread scope, nestable, that closes the data sets created while it is the innermost one.
 */
public class AlgoContext implements AutoCloseable {
	private static final ThreadLocal<AlgoContext> current = new ThreadLocal<>();
	/**
	 * The context that was current when this one was made; close restores it.
	 */
	private final AlgoContext parent = current.get();
	private final List<DataSet> dataSets = new ArrayList<>();
	private boolean closed;

	AlgoContext() {
		current.set(this);
	}

	/** The thread's innermost open context, or null. */
	public static AlgoContext current() {
		return current.get();
	}

	public void register(DataSet dataSet) {
		if (!closed) {
			dataSets.add(dataSet);
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Only the innermost context restores its parent. Closing an outer context first leaves
		// the thread's current context unchanged.
		if (current.get() == this) {
			current.set(parent);
		}
		// Closes newest first. Closing a data set that is already closed returns at once, so
		// inputs closed twice do no harm.
		for (int i = dataSets.size() - 1; i >= 0; i--) {
			dataSets.get(i).close();
		}
		dataSets.clear();
	}
}
