/*
 * Keeps an entry table's sequence column in step with the sequences a form page staged in a
 * temporary table. The constructor decodes a JSON map naming the page id, entry key, temp table
 * and entry key field. If that string is blank or lacks a key, execute hands the change rows to a
 * BatchUpdateSeqTask, or does nothing when there are none. Otherwise execute deletes the page's
 * temp rows flagged deleted, reads rows whose staged seq differs from the stored one and writes
 * them back in batches: BIGINT keys get consecutive runs merged into range updates, other keys are
 * updated row by row.
 */
package kd.bos.orm.dataentity;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.xdb.hint.ShardingHintContext;

public class SyncFormModelTableTask implements IDatabaseTask {
	private static final String PAGEID = "pageid";
	private static final String ENTRYKEY = "entrykey";
	private static final String TEMPTABLE = "temptable";
	private static final String EPKFIELD = "epkfield";
	private static final String FSEQ = "fseq";
	private static final String FOLD_SEQ = "fold_seq";
	private static final String FENTRYID = "fentryid";
	private static final String FENTRYID1 = "fentryid1";
	private static final String FENTRYID2 = "fentryid2";
	/**
	 * Flush threshold for each pending parameter list; a list reaching this size is executed and
	 * replaced by a fresh one, so no batch holds more than 5000 statements.
	 */
	private static final int batchSize = 5000;
	private DBRoute dbRoute;
	private DbMetadataTable table;
	private ShardingHintContext ctx;
	/**
	 * Passed straight to BatchUpdateSeqTask in the fallback path; only whether it is non-null and
	 * non-empty is checked here.
	 */
	private List<ThreeTuple<Object, Object, Integer>> changeRows;
	private BatchUpdateSeqTask updateSeqTask;
	private String formModelTableParma; //是一个map
	/**
	 * Stays null when the JSON string was blank or any of the four keys was missing, which makes
	 * execute return 0 unless a fallback task was built.
	 */
	private Map<String, String> params = null;
	
	/**
	 * The parameter string is parsed right away, so the choice between the temp-table path and the
	 * fallback task is fixed at construction.
	 */
	public SyncFormModelTableTask(DBRoute dbRoute,
			DbMetadataTable table,String formModelTableParma,List<ThreeTuple<Object, Object, Integer>> changeRows) {
		this.dbRoute = dbRoute;
		this.table = table;
		this.formModelTableParma = formModelTableParma;
		this.changeRows = changeRows;
		parasParams();
	}

	private void parasParams() {
		if (StringUtils.isBlank(formModelTableParma)) {
			if(changeRows!=null && changeRows.size()>0) {
				updateSeqTask = new BatchUpdateSeqTask(this.dbRoute, this.table, changeRows);
			}
			return ;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> tempTableParams = (Map<String, String>) SerializationUtils.fromJsonString(formModelTableParma, Map.class);
		String pageId = tempTableParams.get(PAGEID);
		String entryKey = tempTableParams.get(ENTRYKEY);
		String tempTableName = tempTableParams.get(TEMPTABLE);
		String entryPkField = tempTableParams.get(EPKFIELD);
		// All four keys are required; missing any one leads to the same fallback as a blank
		// string.
		if (pageId == null || entryKey == null || tempTableName == null || entryPkField == null) {
			if(changeRows!=null && changeRows.size()>0) {
				updateSeqTask = new BatchUpdateSeqTask(this.dbRoute, this.table, changeRows);
			}
			return ;
		}
		params = tempTableParams;
	}

	@Override
	public int execute() {
		if (updateSeqTask != null) {
			return updateSeqTask.execute();
		}
		if (params == null) {
			return 0;
		}

		String pageId = params.get(PAGEID);
		String entryKey = params.get(ENTRYKEY);
		String tempTableName = params.get(TEMPTABLE);
		String entryPkField = params.get(EPKFIELD);

		if (pageId == null || entryKey == null || tempTableName == null || entryPkField == null) {
			return 0;
		}

		//clean
		String delSql = String.format("DELETE FROM %s WHERE fpageid = ? and fentrykey = ? and fisdel = ?", tempTableName);
		// fisdel is matched as the string "1", so only staged rows marked deleted for this page
		// and entry key are removed.
		SqlParameter[] delParams = new SqlParameter[3];
		delParams[0] = new SqlParameter("pageid", Types.VARCHAR, pageId);
		delParams[1] = new SqlParameter("entrykey", Types.VARCHAR, entryKey);
		delParams[2] = new SqlParameter("fisdel", Types.VARCHAR, "1");
		
		// Runs before the select so deleted staged rows cannot join and push their seq back into
		// the entry table.
		executeSql(delSql, delParams);

		// 查询结果集，一行一行做update
		DbMetadataColumn pkcol = this.table.getPrimaryKey();
		// Only numeric keys can be tested for adjacency as id and id+1, which the range merge
		// needs.
		if(pkcol.getDbType() == Types.BIGINT) {
			executeForLongPK(tempTableName, pageId, entryKey, entryPkField);
		}else{
			executeForVarcharPK(tempTableName, pageId, entryKey, entryPkField);
		}

		return 0;
	}

	private void executeForLongPK(String tempTableName, String pageId, String entryKey, String entryPkField) {

		DbMetadataColumn pkcol = this.table.getPrimaryKey();
		DbMetadataColumn seqCol = this.table.getSeq();

		String updateByEntryId = String.format("UPDATE %s SET %s = ? WHERE %s = ?", this.table.getName(),
				seqCol.getName(), pkcol.getName());
		List<Object[]> updateByEntryIdParams = new ArrayList<>(batchSize);
		// Adds a delta rather than setting a value, so one statement shifts every key from begin
		// to end by the same amount; this is right only because each key in that span was read
		// with that same delta.
		String updateByRange = String.format("UPDATE %s SET %s = %s + ? WHERE %s >= ? and %s <= ?", this.table.getName(),
				seqCol.getName(), seqCol.getName(), pkcol.getName(), pkcol.getName());
		List<Object[]> updateByRangeParams = new ArrayList<>(batchSize);

		// Ordering by key makes consecutive ids arrive next to each other, which the run detection
		// in the loop relies on; rows whose staged fseq already equals the stored seq are left out
		// by the query.
		String selectSeq = String.format("SELECT A.%s, A.%s as %s, B.fseq   FROM %s A INNER JOIN %s B on A.%s = B.%s  WHERE B.fpageid = ? and B.fentrykey = ? and B.fseq != A.%s  ORDER BY A.%s",
				pkcol.getName(), seqCol.getName(), FOLD_SEQ, this.table.getName(), tempTableName, pkcol.getName(),
				entryPkField, seqCol.getName(), pkcol.getName());
		SqlParameter[] selectSeqParams = new SqlParameter[2];
		selectSeqParams[0] = new SqlParameter("pageid", Types.VARCHAR, pageId);
		selectSeqParams[1] = new SqlParameter("entrykey", Types.VARCHAR, entryKey);

		// Run state: beginEntryId is the run's first id, preEntryId its last, preSeq the last new
		// seq and preSeqDiff the delta shared by the run.
		Long beginEntryId = null;
		Long preEntryId = null;
		int preSeq = 0;
		int preSeqDiff  = 0;
		int oldSeq;
		int seq;
		int seqDiff;
		// 连续的分录id且序号差相同时合并为一次区间更新
		try (DataSet dataSet = DB.queryDataSet(this.getClass().getName() + ".executeForLongPK", this.dbRoute,
				selectSeq, selectSeqParams)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				long entryId = row.getLong(pkcol.getName());
				oldSeq = row.getInteger(FOLD_SEQ);
				seq = row.getInteger(FSEQ);
				if (preEntryId == null) {
					beginEntryId = entryId;
					preEntryId = entryId;
					preSeq = seq;
					preSeqDiff = seq - oldSeq;
				} else {
					seqDiff = seq - oldSeq;
					// A run ends when the id is not exactly one above the previous id or the delta
					// changes. Example: ids 100, 101, 102 with old seq 1, 2, 3 and new 2, 3, 4 all
					// have delta 1 and become one range (100, 102, +1); id 105 with old 5 and new
					// 3 then starts a new run.
					if (Long.compare(preEntryId, entryId - 1) != 0 || preSeqDiff != seqDiff) {
						// A run of one id is written as a plain set of its new seq rather than as
						// a one-element range.
						if (Long.compare(preEntryId, beginEntryId) == 0) {
							updateByEntryIdParams.add(buildUpdateParamsByEntryId(preEntryId, preSeq));
						} else {
							updateByRangeParams.add(buildUpdateParamsRange(beginEntryId, preEntryId, preSeqDiff));
						}
						beginEntryId = entryId;
					}
					preEntryId = entryId;
					preSeq = seq;
					preSeqDiff = seq - oldSeq;
				}

				// 是否达到阈值 key entryid value seq
				if (updateByEntryIdParams.size() >= batchSize) {
					executeBatchSql(updateByEntryId, updateByEntryIdParams);
					updateByEntryIdParams = new ArrayList<>(batchSize);
				}
				// 是否达到阈值 key seq begin, end
				if (updateByRangeParams.size() >= batchSize) {
					executeBatchSql(updateByRange, updateByRangeParams);
					updateByRangeParams = new ArrayList<>(batchSize);
				}
			}
		}
		// The last open run is never closed inside the loop, so it is queued here; preEntryId is
		// null only when the query returned no rows.
		if (preEntryId != null) {
			if (Long.compare(preEntryId, beginEntryId) == 0) {
				updateByEntryIdParams.add(buildUpdateParamsByEntryId(preEntryId, preSeq));// 最后一行的
			} else {
				updateByRangeParams.add(buildUpdateParamsRange(beginEntryId, preEntryId, preSeqDiff));//最后一行的
			}
		}
		if (!updateByEntryIdParams.isEmpty()) {
			executeBatchSql(updateByEntryId, updateByEntryIdParams);
		}
		if (!updateByRangeParams.isEmpty()) {
			executeBatchSql(updateByRange, updateByRangeParams);
		}
	}

	/**
	 * Order matches the placeholders of the range statement: delta, then lower and upper key.
	 */
	private Object[] buildUpdateParamsRange(long beginEntryId, long endEntryId, int seqDiff) {
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(FSEQ, Types.INTEGER, seqDiff);
		params[1] = new SqlParameter(FENTRYID1, Types.BIGINT, beginEntryId);
		params[2] = new SqlParameter(FENTRYID2, Types.BIGINT, endEntryId);
		return params;
	}

	/**
	 * Order matches the single-row statement: new seq, then key.
	 */
	private Object[] buildUpdateParamsByEntryId(long entryId, int seq) {
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(FSEQ, Types.INTEGER, seq);
		params[1] = new SqlParameter(FENTRYID1, Types.BIGINT, entryId);
		return params;
	}
	
	// 按临时表中的序号逐行更新分录序号
	private void executeForVarcharPK(String tempTableName, String pageId, String entryKey, String entryPkField) {

		DbMetadataColumn pkcol = this.table.getPrimaryKey();
		DbMetadataColumn seqCol = this.table.getSeq();

		// Reads the key from the temp table's entry key field, with no ordering, since each row is
		// updated on its own.
		String selectSeq = String.format("SELECT B.%s, B.fseq   FROM %s A INNER JOIN %s B on A.%s = B.%s  WHERE B.fpageid = ? and B.fentrykey = ? and B.fseq != A.%s ",
				entryPkField, this.table.getName(), tempTableName, pkcol.getName(), entryPkField, seqCol.getName());
		SqlParameter[] selectSeqParams = new SqlParameter[2];
		selectSeqParams[0] = new SqlParameter("pageid", Types.VARCHAR, pageId);
		selectSeqParams[1] = new SqlParameter("entrykey", Types.VARCHAR, entryKey);

		String updateSeq = String.format("UPDATE %s SET %s = ? WHERE %s = ?", this.table.getName(),
				seqCol.getName(), pkcol.getName());

		List<Object[]> updateParams = new ArrayList<>(batchSize);
		
		try (DataSet dataSet = DB.queryDataSet(this.getClass().getName() + ".buildUpdateParamsRange", this.dbRoute,
				selectSeq, selectSeqParams)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// 得到当前行临时表的seq
				SqlParameter[] params = new SqlParameter[2];
				params[0] = new SqlParameter(FSEQ, Types.INTEGER, row.getInteger(FSEQ));
				if(pkcol.getDbType() == Types.BIGINT) {
					params[1] = new SqlParameter(FENTRYID, pkcol.getDbType(), row.getLong(entryPkField));
				}else{
					params[1] = new SqlParameter(FENTRYID, pkcol.getDbType(), row.get(entryPkField));
				}
				updateParams.add(params);
				// 是否达到阈值 key entryid value seq
				if (updateParams.size() >= batchSize) {
					executeBatchSql(updateSeq, updateParams);
					updateParams = new ArrayList<>(batchSize);
				}
			}
		}
		if (!updateParams.isEmpty()) {
			executeBatchSql(updateSeq, updateParams);
		}
	}
	
	/**
	 * Every statement is prefixed with an ORM marker comment; when a sharding hint context was set
	 * it is activated for the call and closed in finally, even if the statement throws.
	 */
	private void executeSql(String sql, SqlParameter[] params) {
		if(this.ctx != null) {
			ctx.set();
			try {
				DB.execute(this.dbRoute, "/*ORM*/ " + sql, params);
			}finally {
				ctx.close();
			}
		}else {
			DB.execute(this.dbRoute, "/*ORM*/ " + sql, params);
		}
	}
	
	private void executeBatchSql(String sql, List<Object[]> batchParams) {
		if(this.ctx != null) {
			ctx.set();
			try {
				DB.executeBatch(this.dbRoute, "/*ORM*/ " + sql, batchParams);
			}finally {
				ctx.close();
			}
		}else {
			DB.executeBatch(this.dbRoute, "/*ORM*/ " + sql, batchParams);
		}
	}

	@Override
	public int getLevel() {
		return -1;
	}

	/**
	 * Only statements run after this call see the hint; without it they go to dbRoute with no
	 * sharding hint.
	 */
	public void setShardingHintContext(ShardingHintContext ctx) {
		this.ctx = ctx;		
	}

}
