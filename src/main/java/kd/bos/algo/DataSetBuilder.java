package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.RowsDataSet;

/**
 * Collects rows in memory and builds a data set of them.
 */
public class DataSetBuilder {
	private final String name;
	private final RowMeta meta;
	private final List<Object[]> rows = new ArrayList<>();

	DataSetBuilder(String name, RowMeta meta) {
		this.name = name;
		this.meta = meta;
	}

	public DataSetBuilder append(Object[] row) {
		// The array is kept, not copied, so changing it after append changes the built rows.
		rows.add(row);
		return this;
	}

	public DataSet build() {
		// The built data set reads the live list, so rows appended after build but before reading
		// also appear.
		return new RowsDataSet(name, meta, rows::iterator, null);
	}
}
