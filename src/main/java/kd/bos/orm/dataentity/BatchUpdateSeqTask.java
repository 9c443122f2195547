/*
 * Renumbers entry rows in one JDBC batch. Each tuple becomes one execution of a single UPDATE that
 * adds a shift to the sequence column of one parent's rows above a given row number. The batch
 * runs under an optional sharding hint.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * Shifts the row numbers of entry rows after a page where rows were added or removed: per
 * (parent key, last row number kept, shift).
 */
public class BatchUpdateSeqTask implements IDatabaseTask {
	private final DBRoute dbRoute;
	private final DbMetadataTable table;
	private final List<ThreeTuple<Object, Object, Integer>> changeRows;
	private ShardingHintContext ctx;

	public BatchUpdateSeqTask(DBRoute dbRoute, DbMetadataTable table, List<ThreeTuple<Object, Object, Integer>> changeRows) {
		this.dbRoute = dbRoute;
		this.table = table;
		this.changeRows = changeRows;
	}

	public void setShardingHintContext(ShardingHintContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public int execute() {
		DbMetadataColumn seq = table.getSeq(), fk = table.getParentRelation().getChildColumn();
		String sql = "/*ORM*/ UPDATE " + table.getName() + " SET " + seq.getName() + " = " + seq.getName() + " + ? WHERE "
				+ fk.getName() + " = ? AND " + seq.getName() + " > ?";
		List<Object[]> params = new ArrayList<>(changeRows.size());
		for (ThreeTuple<Object, Object, Integer> r : changeRows) {
			// Each tuple binds as item3 shift, item1 parent key, item2 threshold. For example,
			// (100, 5, -2) turns the rows of parent 100 with seq 6 and 7 into 4 and 5.
			params.add(new Object[] { new SqlParameter(seq.getName(), seq.getDbType(), r.item3),
					new SqlParameter(fk.getName(), fk.getDbType(), r.item1), new SqlParameter(seq.getName(), seq.getDbType(), r.item2) });
		}
		// The hint is set only for the batch and is closed in finally, even when the batch throws.
		if (ctx != null) {
			ctx.set();
		}
		try {
			int n = 0;
			for (int c : DB.executeBatch(dbRoute, sql, params)) {
				n += c;
			}
			return n;
		} finally {
			if (ctx != null) {
				ctx.close();
			}
		}
	}

	@Override
	public int getLevel() {
		// A level of -1 puts this task ahead of level-0 tasks such as the batch updates.
		return -1;
	}
}
