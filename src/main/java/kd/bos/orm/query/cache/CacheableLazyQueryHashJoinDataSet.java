package kd.bos.orm.query.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.db.PeekingDataSet;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * The rows of one side of a hash join, queried only when they are first read and then held in
 * memory.
 */
public class CacheableLazyQueryHashJoinDataSet extends AbstractDataSet {
	private static final String ALGO_KEY = "CacheableLazyQueryHashJoin";
	private final SingleQuery query;
	private final RowMeta rowMeta;
	private List<Row> rows;

	private CacheableLazyQueryHashJoinDataSet(SingleQuery query, RowMeta rowMeta) {
		super(ALGO_KEY, null);
		this.query = query;
		this.rowMeta = rowMeta;
	}

	/**
	 * Peeks the query with a top of the threshold. Fewer rows than the threshold are the whole
	 * result; otherwise the peeked rows only tell that the side is large, and its data set runs the
	 * full query when it is read.
	 */
	public static PeekingDataSet queryPeekingForHashJoin(SingleQuery query, QueryHashJoinDataSetContext ctx) {
		int threshold = ctx.getRoleOnCostThreshold();
		PeekingDataSet pds = query.optRebuild().queryPeekingWithTopForLazyQuery(ALGO_KEY, threshold, threshold);
		// With threshold 1000, 400 peeked rows are the complete result. A full 1000 means more
		// rows may exist.
		if (pds.getPeekingRowCount() < threshold) {
			return pds;
		}
		// The remaining rows of the peek are dropped, because the full query is rerun when the
		// data set is read.
		pds.getRemaining().close();
		PeekingDataSet lazy = new PeekingDataSet(ALGO_KEY, pds.getPeekingValues(), new CacheableLazyQueryHashJoinDataSet(query, pds.getRowMeta()), pds.getRowMeta());
		// The peeked values are not put in front of the rows, since the lazy data set's own query
		// already returns every row.
		lazy.setDataSetCreator((name, peeked, remaining, meta) -> remaining);
		return lazy;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		// The full query runs on the first read only, and later iterations reuse the held rows.
		if (rows == null) {
			rows = new ArrayList<>();
			try (DataSet ds = query.query(ALGO_KEY, false)) {
				for (Row row : ds) {
					// Each row is persisted before the data set is closed at the end of the try
					// block.
					rows.add(RowUtil.persist(row));
				}
			}
		}
		return wrap(rows.iterator(), rowMeta);
	}
}
