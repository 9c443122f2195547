/*
 * Inserts a list of rows into one table as a single parameterised batch, then may forward the
 * inserted rows to data sync. execute builds the INSERT text from the column metadata, binds each
 * row through its columns and passes the statement to doBatchExecute. doBatchExecute chooses a
 * path by table kind: unsharded tables run directly; sharded child tables group rows by the
 * primary key of their root main entity and run each group under a sharding hint; sharded main
 * tables run under a barrier hint context. Row i of rows must belong to oid i of oids.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.DtsThreadContext;
import kd.bos.orm.datasync.InsertDataSyncValue;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;

public class BatchInsertTask implements IDatabaseTask {
	protected String tableName;
	protected List<Object[]> rows;
	protected List<IColumnValuePair> oids;
	private int level;
	protected DbMetadataColumn[] columns;
	protected DBRoute dbRoute;
	private static final Log log = LogFactory.getLog("BatchInsertTask");

	public BatchInsertTask(DBRoute dbRoute, String tableName, DbMetadataColumn[] columns,
			int level, List<Object[]> rows,List<IColumnValuePair> oids) {
		this.dbRoute = dbRoute;
		this.tableName = tableName;
		this.rows = rows;
		this.oids = oids;
		this.level = level;
		this.columns = columns;
	}

	@Override
	public int execute() {
		
		// At least one column is required: with none, setLength(-1) throws, and the sync step
		// later reads columns[0].
		int cols = columns.length;
		StringBuilder fields = new StringBuilder(cols * 10);
		StringBuilder parList = new StringBuilder(cols * 2);
		for (DbMetadataColumn column : columns) {
			fields.append(column.getName()).append(',');
			parList.append(column.getPlaceholder()).append(',');
		}
		fields.setLength(fields.length() - 1);
		parList.setLength(parList.length() - 1);
		String sql = "/*ORM*/ INSERT INTO " + getInsertTableName() + "(" + fields + ") VALUES (" + parList + ")";
		List<Object[]> psList = new ArrayList<Object[]>(rows.size());
		for (Object[] row : rows) {
			List<SqlParameter> sqlPsList = new ArrayList<SqlParameter>(cols);
			for (DbMetadataColumn column : columns) {
				// Each column adds its own parameters taken from the row, so parameter order
				// follows the placeholder order above.
				column.addSqlParameter(sqlPsList, row);
			}
			psList.add(sqlPsList.toArray());
		}
		// The insert runs before sync. A sync failure below is only logged, so it never fails or
		// undoes the insert.
		doBatchExecute(sql, psList);

		try{
			// Sync is sent only when data sync is enabled for the account, the logical table is
			// tracked and a transaction is active.
			if (DtsAccountPower.isAccountDtsEnable() && DataSyncAgent.checkTable(this.tableName) && TX.inTX()) {
				DbMetadataTable table = this.columns[0].getTable();
				boolean isLocal = table.isLocale();
				IDataEntityType det = table.getDataEntityTypeMap().getDataEntityType();
				String entityNumber = det.getName();
				String pk = det.getPrimaryKey().getAlias();
				String mainPkName = det.getPrimaryKey().getName();
				// Child entities report under their root entity: the loop climbs to the top parent
				// for the entity number and main key name, while pk stays this table's own key
				// alias.
				if(det.getParent() != null){
					IDataEntityType tmpDet = det.getParent();
					while(tmpDet.getParent() != null){
						tmpDet = tmpDet.getParent();
					}
					entityNumber = tmpDet.getName();
					mainPkName = tmpDet.getPrimaryKey().getName();
				}
				String parentPk = null;
				// Only locale tables of child entities carry a parent key, read from the parent
				// relation's child column.
				if(isLocal && det.getParent() != null){
					parentPk = table.getParentRelation().getChildColumn().getName();
				}
				
				if(DataSyncAgent.checkEntity(entityNumber)){
					InsertDataSyncValue value = new InsertDataSyncValue(this.tableName, entityNumber, isLocal);
					value.setColumnsLs(this.columns, pk, parentPk);
					value.setRows(this.rows);
					value.setMainPKName(mainPkName);
					value.setCount(this.rows.size());
					
					DataSyncAgent.get().send(this.dbRoute, OperationType.INSERT, value);						
				}
			}
		}catch (Exception e) {
			log.error("Dts analyze error!type=insert,sql="+sql,e);
		}
		// Reports the number of rows submitted, not counts returned by the database.
		return rows.size();
	}

	@Override
	public int getLevel() {
		return level;
	}

	protected String getInsertTableName() {
		return this.tableName;
	}

	protected void doBatchExecute(String sql,List<Object[]> psList){
		// Inside a transaction, a DtsThreadContext spans the whole batch and is closed in the
		// finally block on every return path.
		boolean isInTx = TX.inTX();
		DtsThreadContext dtsContext = null;
		try {
			if(isInTx){
				dtsContext = DtsThreadContext.create();
			}
			if (!ShardingHinter.isSharding(tableName)) {
				DB.executeBatch(dbRoute, sql, psList);
				return;
			}
			if (!ShardingHinter.isMainTable(tableName)) {
				boolean skipHint = false;
				Map<Object, List<Object[]>> paramsListMap = new HashMap<>();
				Map<Object, ShardingHintContext> ctxMap = new HashMap<>();
				AtomicReference<String> parentPKNameRef = new AtomicReference<>();
				List<Object> rootPkList = new ArrayList<>(4);
				Set<Object> rootPkSet = new HashSet<>(4);
				String rootPkField = null;
				String mainTable = null;

		 		boolean isSame = true;// 所有分录的主表记录是否都是同一个类型的

				DynamicObject preMainEntity = null;

				for (int i = 0, n = oids.size(); i < n; i++) {
					IColumnValuePair oid = oids.get(i);
					// If any row's main entity cannot be resolved, the whole batch runs without
					// hints.
					DynamicObject mainEntity = ShardingHinter.getMainEntity(oid, parentPKNameRef);
					if (mainEntity == null) {
						skipHint = true;
						break;
					}
					Object pk = mainEntity.getPkValue();
					rootPkList.add(pk);
					rootPkSet.add(pk);
					if (rootPkField == null) {
						rootPkField = mainEntity.getDataEntityType().getPrimaryKey().getAlias();
						mainTable = mainEntity.getDataEntityType().getAlias();
					}
					if (isSame) {
						if (preMainEntity == null) {
							preMainEntity = mainEntity;
						}
						// Types are compared by reference, and one differing pair switches the
						// batch to the per-key path.
						if (preMainEntity.getDataEntityType() != mainEntity.getDataEntityType()) {
							isSame = false;
						}
						preMainEntity = mainEntity;
					}
					// Keeps one hint context and one parameter list per distinct root key. The
					// context comes from the first row carrying that key and may be null.
					ctxMap.computeIfAbsent(pk, k -> ShardingHinter.tryHint(oid));
					paramsListMap.computeIfAbsent(pk, k -> new ArrayList<>()).add(psList.get(i));

				}
				if (skipHint || ctxMap.isEmpty()) {
					DB.executeBatch(dbRoute, sql, psList);
					return;
				}

				// A hint the caller already set for this table takes precedence, so the batch runs
				// as-is under it.
				if (ShardingHintContext.get() != null
						&& ShardingHintContext.get().isHintForTable(tableName)) {
					DB.executeBatch(dbRoute, sql, psList);
					return;
				}
	
				Set<String> hintTables = new HashSet<>(3);
				if (isSame && rootPkField != null) {
					// Probe step: distinct root keys are split into chunks of XDB's query index
					// batch size. For each chunk, a SELECT of those keys from the main table runs
					// only so the sharding listener can record which physical tables XDB routes
					// to; the query's rows are discarded.
					for (Object[] segpks : ArrayUtil.split(rootPkSet.toArray(), XDBConfig.get().getQueryIndexBatchSize())) {
						// select folio from orm_t_folio where folio in ('7133','7049')
						StringBuilder tryHintSql = new StringBuilder("select ").append(rootPkField)
								.append(" from ").append(mainTable).append(" where ").append(rootPkField).append(" in (");
						for (int i = 0, n = segpks.length; i < n; i++) {
							if (i != 0) {
								tryHintSql.append(",");
							}
							tryHintSql.append("?");
						}
						tryHintSql.append(")");

						try (XDBContext ctx = XDB.createContext()) {
							ctx.addShardingListener(srs -> {
								// Only the first sharding result and its first table are examined;
								// a result without statement info or tables adds nothing.
								ShardingResult sr = srs[0];
								StatementInfo statementInfo = sr.getStatementInfo();
								if (statementInfo == null) {
									return;
								}
								List<TableInfo> tableInfoList = statementInfo.getTableInfos();
								if (tableInfoList.isEmpty()) {
									return;
								}
								TableInfo tableInfo = tableInfoList.get(0);
								String name = tableInfo.getName();
								TableName tableName = TableName.of(name);
								name = tableName.getAliasName();
								SQLInfo[] sis = sr.getSQLInfos();
								for (SQLInfo si : sis) {
									String shardSql = si.getSql();
									// 从表名出现处截取到空格前, 得到实际分表名
									int indexTable = shardSql.indexOf(name);
									// E.g. with alias name t_a and routed SQL "select fid from
									// `t_a_2` where ...", cutting from t_a to the next space
									// leaves t_a_2`, and removing backticks gives t_a_2.
									shardSql = shardSql.substring(indexTable);
									int indexOf = shardSql.indexOf(' ');
									shardSql = shardSql.substring(0, indexOf);
									int indexLine = shardSql.indexOf("\n");
									if (indexLine != -1) {
										shardSql = shardSql.substring(0, indexLine);
									}
									shardSql = shardSql.replaceAll("`", "");
									hintTables.add(shardSql);
								}
							});
							DB.query(dbRoute, tryHintSql.toString(), segpks, rs -> null);
						}
					}
				}

				if (isSame) { // 所有记录对应的主表的数据都是同一个类型, 可以只查一个hintTable
					Map<Object, List<Object[]>> indexParamsListMap = new HashMap<>();
					Map<Object, Set<Object>> indexPkListMap = new HashMap<>();
					// A single physical table for all keys means a single group, keyed -1, holding
					// every row.
					if (hintTables.size() == 1) {// 全部返回同一个表名，找到对应分表，可以一批执行
						indexPkListMap.put(-1, rootPkSet);
						indexParamsListMap.put(-1, psList);
					} else { //  按主表分表序号分组，然后分到不同组里执行
						// Otherwise each key's shard index is looked up and rows are grouped by
						// it; keys with no index fall into the -1 group.
						Map<Object, Long> pkIndexMap = ShardingHinter.queryShardingIndex(this.dbRoute, mainTable, Arrays.asList(rootPkSet.toArray()));
						for (int i = 0, N = rootPkList.size(); i < N;i++) {
							Object pk = rootPkList.get(i);
							long index = null != pkIndexMap.get(pk) ? pkIndexMap.get(pk) : -1;
							Object[] params = psList.get(i);
							indexPkListMap.computeIfAbsent(index, k -> new HashSet<>()).add(pk);
							indexParamsListMap.computeIfAbsent(index, k -> new ArrayList<>()).add(params);
						}
					}

					for (Entry<Object, Set<Object>> entry : indexPkListMap.entrySet()) {
						Set<Object> pks = entry.getValue();
						List<Object[]> paramsList = indexParamsListMap.get(entry.getKey());
						// Each group gets a new hint built from the main table, the key field and
						// that group's keys, not the per-row contexts gathered earlier.
						ShardingHintContext ctx = ShardingHinter.tryHint(mainTable, rootPkField,
								Arrays.asList(pks.toArray()));
						// Groups with no hint context run unhinted, as on the mixed-type path.
						if (ctx == null) {
							DB.executeBatch(this.dbRoute, sql, paramsList);
							continue;
						}
						// The context is set only around this batch and is closed in finally even
						// when the batch throws.
						ctx.set();
						try {
							DB.executeBatch(this.dbRoute, sql, paramsList);
						} finally {
							ctx.close();
						}
					}
					return;
				}

				// Mixed main-entity types: one batch runs per distinct root key, each under the
				// context captured for that key.
				for (Entry<Object, List<Object[]>> entry : paramsListMap.entrySet()) {
					ShardingHintContext ctx = ctxMap.get(entry.getKey());
					List<Object[]> paramsList = entry.getValue();

					if (ctx == null) {
						DB.executeBatch(this.dbRoute, sql, paramsList);
						continue;
					}
					ctx.set();
					try {
						DB.executeBatch(this.dbRoute, sql, paramsList);
					} finally {
						ctx.close();
					}
				}
				return;
			}
			// Sharded main table: if the thread holds a non-barrier hint, a barrier context is
			// created and set for this batch, then closed. With no context, or an existing
			// barrier, the batch runs directly.
			ShardingHintContext ctx = ShardingHintContext.get();
			if (ctx != null && !ctx.isBarrier()) {
				ctx = ShardingHintContext.createBarrierAndSet();
				try {
					DB.executeBatch(dbRoute, sql, psList);
				} finally {
					ctx.close();
				}
			} else {
				DB.executeBatch(dbRoute, sql, psList);
			}
			
			return;
		}finally {
			if(dtsContext != null) {
				dtsContext.close();
			}
		}
		
	}
}
