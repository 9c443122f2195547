package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * Queries whose columns are described by a {@link QueryMeta}.
 */
public final class DBExt {
	private DBExt() {
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params, QueryMeta meta) {
		// No peek list and a peek size of 0, so no rows are read ahead.
		return DB.query(route, sql, params, rs -> DB.toDataSet(algoKey, rs, meta, null, 0));
	}

	/** Reads up to peekingSize rows ahead; fewer peeked rows than that means all were read. */
	public static PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute route, String sql, Object[] params, int peekingSize, QueryMeta meta) {
		// The handler fills this list while the result set is open, so it must exist before the
		// query runs.
		List<Object[]> peeked = new ArrayList<>();
		DataSet rest = DB.query(route, sql, params, rs -> DB.toDataSet(algoKey, rs, meta, peeked, peekingSize));
		return new PeekingDataSet(algoKey, peeked, rest);
	}
}
