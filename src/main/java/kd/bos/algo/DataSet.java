package kd.bos.algo;

import java.util.Iterator;

/**
 * A single-pass cursor over rows described by a {@link RowMeta}; the derived operations return
 * new data sets that read this one and close it when they are closed.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

	/** Told when a data set is about to close. */
	interface Listener {
		/**
		 * AbstractDataSet calls this before it frees resources and closes inputs.
		 */
		void beforeClosed();
	}

	RowMeta getRowMeta();

	@Override
	void close();

	/** An independent re-readable copy of the rows not read yet; this data set stays readable. */
	DataSet copy();

	/** Skips {@code from} rows, then gives at most {@code length}. */
	DataSet range(int from, int length);

	/** Items are field names, each optionally followed by {@code asc} or {@code desc}. */
	DataSet orderBy(String[] items);

	DataSet select(String... fields);

	DataSet select(boolean distinct, String[] fields);

	DataSet distinct();

	/**
	 * In AbstractDataSet this uses hasNext, which consumes no row, so the data set stays readable.
	 * It throws once the data set is closed.
	 */
	boolean isEmpty();

	void addListener(Listener listener);

	/** Reads all rows into a table keyed by the field's value. */
	HashTable toHashTable(String keyField);

	HashJoinDataSet hashJoin(HashTable table, String leftKeyField, String[] rightFields, boolean outer);
}
