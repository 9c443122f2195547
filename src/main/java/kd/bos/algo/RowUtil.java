package kd.bos.algo;

import kd.bos.algo.dataset.ArrayRow;

public final class RowUtil {
	private RowUtil() {
	}

	/** A detached copy of the row that stays valid after the cursor moves on. */
	public static Row persist(Row row) {
		// Only the values array is copied; the values themselves are shared. Other kinds of row
		// are returned unchanged.
		return row instanceof ArrayRow ? new ArrayRow(((ArrayRow) row).getRowMeta(), ArrayRow.values(row).clone()) : row;
	}
}
