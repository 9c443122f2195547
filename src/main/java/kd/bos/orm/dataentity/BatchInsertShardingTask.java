/*
 * Inserts rows into a given physical shard table. The parent builds the INSERT against
 * getInsertTableName, and this subclass returns the shard name. It also marks the SQL so XDB skips
 * sharding, which bypasses the parent's grouping and hint logic.
 */
package kd.bos.orm.dataentity;

import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BatchInsertShardingTask extends BatchInsertTask {
	private String shardingTableName;
	public BatchInsertShardingTask(DBRoute dbRoute, String tableName , String shardingTableName, DbMetadataColumn[] columns,
			int level, List<Object[]> rows,List<IColumnValuePair> oids) {
		super(dbRoute, tableName, columns, level, rows,oids);
		this.shardingTableName = shardingTableName;
	}

	@Override
	protected String getInsertTableName() {
		return shardingTableName;
	}

	@Override
	protected void doBatchExecute(String sql,List<Object[]> psList){
		sql = "/*XDB:NO_SHARDING*/" + sql;
		DB.executeBatch(dbRoute, sql, psList);
	}
}
