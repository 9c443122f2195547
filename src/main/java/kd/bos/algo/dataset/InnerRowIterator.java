package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;

/**
 * The raw row source of a data set; data sets are chained through these.
 */
public abstract class InnerRowIterator implements Iterator<Row> {
	protected abstract boolean _hasNext();

	protected abstract Row _next();

	@Override
	public boolean hasNext() {
		// No look-ahead or caching: both calls go straight to the subclass.
		return _hasNext();
	}

	@Override
	public Row next() {
		return _next();
	}
}
