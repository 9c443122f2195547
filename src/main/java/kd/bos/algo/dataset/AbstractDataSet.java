/*
 * Implements the shared life cycle and the derived operations of data sets. A data set builds its
 * row meta and its inner iterator on first use and keeps them. Derived data sets are RowsDataSets
 * with this one as input; they pull from this set's inner iterator only when first read, and
 * closing them closes this one through realClose. Sets derived from one data set share its single
 * cursor, so rows read through one are gone for the others. copy materializes the remaining rows
 * so that both this set and the copy can be read.
 */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;

import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Base of every data set: a lazily created row iterator and row meta, inputs that are closed with
 * it, listeners told before closing, and the derived operations. A data set belongs to the
 * {@link AlgoContext} (its environment) that was innermost when it was made.
 */
public abstract class AbstractDataSet implements DataSet {
	private final String name;
	private final AlgoContext environment;
	private final List<AbstractDataSet> inputs;
	private final List<Listener> listeners = new ArrayList<>();
	private RowMeta rowMeta;
	private InnerRowIterator iterator;
	private boolean closed;

	protected AbstractDataSet(String name, AbstractDataSet input) {
		// A single input, or none, becomes a list of its own, and the environment is taken from
		// the thread's current context.
		this(name, null, input == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(input)));
	}

	protected AbstractDataSet(String name, AlgoContext environment, List<AbstractDataSet> inputs) {
		this.name = name;
		// With no context open, the data set belongs to none, and only an explicit close or a
		// closing consumer closes it.
		this.environment = environment != null ? environment : AlgoContext.current();
		this.inputs = inputs;
		if (this.environment != null) {
			this.environment.register(this);
		}
	}

	protected abstract RowMeta createTargetRowMeta();

	protected abstract InnerRowIterator createIterator();

	/** Frees what this data set holds; by default closes its inputs. */
	public void realClose() {
		for (AbstractDataSet input : inputs) {
			input.close();
		}
	}

	public AlgoContext getEnvironment() {
		return environment;
	}

	public AbstractDataSet getInput(int i) {
		return inputs.get(i);
	}

	public InnerRowIterator innerIterator() {
		if (closed) {
			throw new IllegalStateException("DataSet " + name + " is closed");
		}
		// Created on first use and then reused, so hasNext, next and iterator all advance the same
		// cursor.
		if (iterator == null) {
			iterator = createIterator();
		}
		return iterator;
	}

	/** Adapts rows or {@code Object[]} values to an inner iterator. */
	protected static InnerRowIterator wrap(Iterator<?> it, RowMeta meta) {
		return new InnerRowIterator() {
			@Override
			protected boolean _hasNext() {
				return it.hasNext();
			}

			@Override
			protected Row _next() {
				Object o = it.next();
				// Values that are already rows pass through; Object[] values are wrapped with the
				// given meta without checking their length against it.
				return o instanceof Row ? (Row) o : new ArrayRow(meta, (Object[]) o);
			}
		};
	}

	@Override
	public RowMeta getRowMeta() {
		if (rowMeta == null) {
			rowMeta = createTargetRowMeta();
		}
		return rowMeta;
	}

	@Override
	public Iterator<Row> iterator() {
		return innerIterator();
	}

	@Override
	public boolean hasNext() {
		return innerIterator().hasNext();
	}

	@Override
	public Row next() {
		return innerIterator().next();
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Dropping the iterator makes later reads fail in innerIterator; listeners run before
		// realClose, and realClose still runs if a listener throws. A second close does nothing.
		iterator = null;
		try {
			for (Listener l : listeners) {
				l.beforeClosed();
			}
		} finally {
			realClose();
		}
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public boolean isEmpty() {
		// Only calls hasNext, so no row is consumed, though the iterator is created.
		return !hasNext();
	}

	@Override
	public DataSet copy() {
		// Reads every remaining row into a list and swaps this set's iterator for one over that
		// list, so this set and the copy both still see those rows; the copy has no input and does
		// not close this set.
		List<Row> rows = Lists.newArrayList(innerIterator());
		iterator = wrap(rows.iterator(), getRowMeta());
		return new RowsDataSet(name, getRowMeta(), rows::iterator, null);
	}

	private DataSet derive(RowMeta meta, Supplier<? extends Iterator<?>> rows) {
		return new RowsDataSet(name, meta, rows, this);
	}

	@Override
	public DataSet range(int from, int length) {
		// skip and limit apply lazily as the derived set is read, so range(2, 3) yields the third
		// to fifth rows.
		return derive(getRowMeta(), () -> Streams.stream(innerIterator()).skip(from).limit(length).iterator());
	}

	@Override
	public DataSet orderBy(String[] items) {
		// Starts from an always-equal comparator, so each item adds a tie-breaker in the given
		// order.
		Comparator<Row> order = (a, b) -> 0;
		for (String item : items) {
			String s = item.trim();
			String lower = s.toLowerCase(Locale.ENGLISH);
			// Only a trailing " asc" or " desc", in any case, is taken as the direction; the field
			// is whatever comes before the last space.
			boolean desc = lower.endsWith(" desc");
			if (desc || lower.endsWith(" asc")) {
				s = s.substring(0, s.lastIndexOf(' ')).trim();
			}
			int i = getRowMeta().getFieldIndex(s, true);
			Comparator<Row> c = (a, b) -> compare(a.get(i), b.get(i));
			order = order.thenComparing(desc ? c.reversed() : c);
		}
		Comparator<Row> cmp = order;
		return derive(getRowMeta(), () -> {
			// Sorting needs every row, so the first read of the ordered set drains this one into
			// memory.
			List<Row> rows = Lists.newArrayList(innerIterator());
			rows.sort(cmp);
			return rows.iterator();
		});
	}

	/** Nulls sort last, as PostgreSQL does for ascending order; numbers compare by value. */
	@SuppressWarnings("unchecked")
	private static int compare(Object a, Object b) {
		if (a == b) {
			return 0;
		} else if (a == null || b == null) {
			// Nulls count as greater, so they come last when ascending and first with desc.
			return a == null ? 1 : -1;
		} else if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
			// Mixed number classes compare as decimals, so Integer 2 sorts before Long 10; values
			// that are not mutually comparable fall back to comparing their text.
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		try {
			return ((Comparable<Object>) a).compareTo(b);
		} catch (ClassCastException e) {
			return a.toString().compareTo(b.toString());
		}
	}

	@Override
	public DataSet select(String... fields) {
		return select(false, fields);
	}

	@Override
	public DataSet select(boolean distinct, String[] fields) {
		RowMeta m = getRowMeta();
		int[] idx = new int[fields.length];
		Field[] fs = new Field[fields.length];
		for (int i = 0; i < idx.length; i++) {
			idx[i] = m.getFieldIndex(fields[i], true);
			fs[i] = m.getField(idx[i]);
		}
		DataSet ds = derive(new RowMeta(fs), () -> Iterators.transform(innerIterator(), r -> {
			// For array rows this is the row's own array, so a new array is built rather than
			// changing it.
			Object[] v = ArrayRow.values(r);
			Object[] o = new Object[idx.length];
			for (int i = 0; i < idx.length; i++) {
				o[i] = v[idx[i]];
			}
			return o;
		}));
		return distinct ? ds.distinct() : ds;
	}

	@Override
	public DataSet distinct() {
		return derive(getRowMeta(), () -> {
			Set<List<Object>> seen = new HashSet<>();
			// Rows are deduplicated by the list of their values, and seen keeps every distinct row
			// in memory.
			return Iterators.filter(innerIterator(), r -> seen.add(Arrays.asList(ArrayRow.values(r))));
		});
	}

	@Override
	public HashTable toHashTable(String keyField) {
		// Passing this as the source consumes this data set's rows through its inner iterator.
		return new HashTable(getRowMeta(), getRowMeta().getFieldIndex(keyField, true), this);
	}

	@Override
	public HashJoinDataSet hashJoin(HashTable table, String leftKeyField, String[] rightFields, boolean outer) {
		return new HashJoinDataSet(this).addHashTable(table, leftKeyField, rightFields, outer);
	}

	@Override
	public String toString() {
		return name + getRowMeta();
	}
}
