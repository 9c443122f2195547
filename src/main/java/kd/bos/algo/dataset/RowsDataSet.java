package kd.bos.algo.dataset;

import java.util.Iterator;
import java.util.function.Supplier;

import kd.bos.algo.RowMeta;

/**
 * A data set over rows supplied on first read ({@code Object[]} values or rows); closing it closes
 * its input.
 */
public class RowsDataSet extends AbstractDataSet {
	private final RowMeta meta;
	private final Supplier<? extends Iterator<?>> rows;

	public RowsDataSet(String name, RowMeta meta, Supplier<? extends Iterator<?>> rows, AbstractDataSet input) {
		super(name, input);
		this.meta = meta;
		this.rows = rows;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return meta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		// The supplier is called here, not in the constructor, so no rows are produced until
		// iteration starts.
		return wrap(rows.get(), meta);
	}
}
