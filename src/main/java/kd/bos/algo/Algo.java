package kd.bos.algo;

import java.util.Iterator;

import kd.bos.algo.dataset.RowsDataSet;

/**
 * Entry to the data set engine; the key names the data sets it makes.
 */
public final class Algo {
	/**
	 * Every data set made here takes this key as its name, which shows in its toString and
	 * closed-state errors.
	 */
	private final String key;

	private Algo(String key) {
		this.key = key;
	}

	public static Algo create(String algoKey) {
		return new Algo(algoKey);
	}

	public static AlgoContext newContext() {
		return new AlgoContext();
	}

	/** Reads the rows lazily; elements are {@code Object[]} values or {@link Row}s. */
	public DataSet createDataSet(Iterator<?> rows, RowMeta meta) {
		// The same iterator is returned on every request, so these rows can be read once. The
		// Iterable overload asks the Iterable for an iterator instead.
		return new RowsDataSet(key, meta, () -> rows, null);
	}

	public DataSet createDataSet(Iterable<Object[]> rows, RowMeta meta) {
		return new RowsDataSet(key, meta, rows::iterator, null);
	}

	public DataSetBuilder createDataSetBuilder(RowMeta meta) {
		return new DataSetBuilder(key, meta);
	}
}
