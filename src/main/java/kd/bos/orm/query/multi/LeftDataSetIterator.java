package kd.bos.orm.query.multi;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * The rows still left on an iterator, as the source of a new data set.
 */
public class LeftDataSetIterator extends InnerRowIterator {
	/**
	 * Rows read through this wrapper are consumed from the wrapped iterator, so the two must not
	 * be read side by side.
	 */
	private final Iterator<Row> it;

	public LeftDataSetIterator(Iterator<Row> it) {
		this.it = it;
	}

	@Override
	protected boolean _hasNext() {
		return it.hasNext();
	}

	@Override
	protected Row _next() {
		return it.next();
	}
}
