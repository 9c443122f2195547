package kd.bos.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.google.common.collect.Iterators;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.RowsDataSet;

/**
 * The first rows of a query read ahead into memory, plus the data set of the remaining ones;
 * {@link #getDataSet()} gives all of them in order.
 */
public class PeekingDataSet {
	/** Builds the combined data set from the peeked rows and the remaining data set. */
	public interface DataSetCreator {
		DataSet create(String name, List<Object[]> peekingValues, DataSet remaining, RowMeta rowMeta);
	}

	private final String name;
	private final List<Object[]> peekingValues;
	private final DataSet remaining;
	private final RowMeta rowMeta;
	private final List<DataSet.Listener> listeners = new ArrayList<>();
	/**
	 * The remaining data set must be an AbstractDataSet, or this cast fails when getDataSet runs.
	 * Peeked rows come first, then the rest.
	 */
	private DataSetCreator dataSetCreator = (n, values, rest, meta) -> new RowsDataSet(n, meta,
			() -> Iterators.concat(values.iterator(), ((AbstractDataSet) rest).innerIterator()), (AbstractDataSet) rest);
	private DataSet dataSet;

	public PeekingDataSet(String name, List<Object[]> peekingValues, DataSet remaining) {
		// The row meta comes from the remaining data set, so peeked rows must have the same column
		// order.
		this(name, peekingValues, remaining, remaining.getRowMeta());
	}

	public PeekingDataSet(String name, List<Object[]> peekingValues, DataSet remaining, RowMeta rowMeta) {
		this.name = name;
		this.peekingValues = peekingValues;
		this.remaining = remaining;
		this.rowMeta = rowMeta;
	}

	public List<Object[]> getPeekingValues() {
		return peekingValues;
	}

	public DataSet getRemaining() {
		return remaining;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public int getPeekingRowCount() {
		return peekingValues.size();
	}

	/** The values of one field over the peeked rows. */
	public Iterator<Object> peekingRowFieldIterator(String fieldAlias) {
		int i = getRowMeta().getFieldIndex(fieldAlias, true);
		// The index is looked up once; rows are read only as the iterator advances.
		return Iterators.transform(peekingValues.iterator(), row -> row[i]);
	}

	/** Built once; later calls give the same data set. */
	public DataSet getDataSet() {
		if (dataSet == null) {
			dataSet = dataSetCreator.create(name, peekingValues, getRemaining(), getRowMeta());
			// Listeners added before the set was built are handed over here, once; later ones go
			// straight to the set.
			listeners.forEach(dataSet::addListener);
		}
		return dataSet;
	}

	public void addListener(DataSet.Listener listener) {
		if (dataSet != null) {
			dataSet.addListener(listener);
		} else {
			listeners.add(listener);
		}
	}

	public DataSetCreator getDataSetCreator() {
		return dataSetCreator;
	}

	/**
	 * Has no effect once getDataSet has been called, as the built set is kept.
	 */
	public void setDataSetCreator(DataSetCreator dataSetCreator) {
		this.dataSetCreator = dataSetCreator;
	}
}
