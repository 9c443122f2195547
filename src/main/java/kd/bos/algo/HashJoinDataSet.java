/*
 * Builds a joined data set from one left data set and any number of hash tables. Each addHashTable
 * resolves its key and right fields to indexes at once, so an unknown field fails before any row
 * is read. finish lays out the output as the chosen left fields followed by each join's right
 * fields, in the order the joins were added. It then streams the left rows lazily through every
 * join, with the left data set as the result's input.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.common.collect.Streams;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ArrayRow;
import kd.bos.algo.dataset.RowsDataSet;

/**
 * Joins the rows of a data set with hash tables: each left row is followed by the chosen fields of
 * every matching row of each table (outer joins keep unmatched left rows with nulls).
 */
public class HashJoinDataSet {
	private final AbstractDataSet left;
	private final List<Join> joins = new ArrayList<>();
	/**
	 * Null means every left field, in the left meta's order.
	 */
	private String[] leftFields;

	public HashJoinDataSet(AbstractDataSet left) {
		this.left = left;
	}

	public HashJoinDataSet addHashTable(HashTable table, String leftKeyField, String[] rightFields, boolean outer) {
		joins.add(new Join(table, left.getRowMeta().getFieldIndex(leftKeyField, true), rightFields, outer));
		return this;
	}

	public HashJoinDataSet selectLeftFields(String[] leftFields) {
		this.leftFields = leftFields;
		return this;
	}

	public DataSet finish() {
		RowMeta lm = left.getRowMeta();
		int[] li = indexes(lm, leftFields == null ? lm.getFieldNames() : leftFields);
		List<Field> fields = new ArrayList<>();
		for (int i : li) {
			fields.add(lm.getField(i));
		}
		for (Join j : joins) {
			for (int i : j.right) {
				fields.add(j.table.getRowMeta().getField(i));
			}
		}
		RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
		// Each left row expands into a list of output arrays that grows join by join; at marks
		// where the current join's values start.
		return new RowsDataSet("hashJoin", meta, () -> Streams.stream(left.innerIterator()).flatMap(row -> {
			Object[] lv = ArrayRow.values(row);
			List<Object[]> out = new ArrayList<>();
			Object[] first = new Object[meta.getFieldCount()];
			for (int k = 0; k < li.length; k++) {
				first[k] = lv[li[k]];
			}
			out.add(first);
			int at = li.length;
			for (Join j : joins) {
				// A null left key matches nothing; see HashTable.get.
				List<Row> matches = j.table.get(lv[j.leftKey]);
				if (matches.isEmpty() && !j.outer) {
					// An inner join with no match drops the whole left row, since flatMap treats a
					// null stream as empty.
					return null;
				}
				List<Object[]> next = new ArrayList<>();
				for (Object[] o : out) {
					// An outer join with no match keeps the partial row, with this join's slots
					// left null.
					if (matches.isEmpty()) {
						next.add(o);
					}
					// Every match copies the partial row, so two matches in the first join and
					// three in the second give six output rows for one left row.
					for (Row m : matches) {
						Object[] r = Arrays.copyOf(o, o.length);
						for (int k = 0; k < j.right.length; k++) {
							r[at + k] = m.get(j.right[k]);
						}
						next.add(r);
					}
				}
				out = next;
				at += j.right.length;
			}
			return out.stream();
		}).iterator(), left);
	}

	private static int[] indexes(RowMeta meta, String[] names) {
		int[] r = new int[names.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = meta.getFieldIndex(names[i], true);
		}
		return r;
	}

	private static final class Join {
		final HashTable table;
		final int leftKey;
		final int[] right;
		final boolean outer;

		Join(HashTable table, int leftKey, String[] rightFields, boolean outer) {
			this.table = table;
			this.leftKey = leftKey;
			this.right = indexes(table.getRowMeta(), rightFields);
			this.outer = outer;
		}
	}
}
