/*
 * Collects rows to insert, grouped by metadata table, and turns them into batch insert tasks when
 * createTasks is called, with one task for each column group of each table. insert looks up or
 * creates the BatchInsertData for a table, reusing the last table it looked up. createTasks first
 * tries to read a single sharding table index from the current sharding hint. It then builds a
 * sharding or a plain task for each group, and all groups of a table share that table's row and
 * oid lists. Each task gets a level taken from the table's depth, so callers can order tasks by
 * it.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量插入任务容器。负责生成批量数据插入的任务
 *
 */
public class BatchInsertTaskContainer {

  Logger log = LoggerFactory.getLogger(BatchInsertTaskContainer.class);

  private Map<DbMetadataTable, BatchInsertData> _dataSet = new HashMap<>();
  /**
   * Holds the most recent table and its data; tables are compared by reference (==), so only the
   * same table instance is a hit, and switching back and forth between two tables always goes to
   * the map.
   */
  private Tuple<DbMetadataTable, BatchInsertData> _last;
  private DBRoute dbRoute;

  public BatchInsertTaskContainer(DBRoute dbRoute) {
    this.dbRoute = dbRoute;
  }

  public void insert(DbMetadataTable table, IColumnValuePair[] inputValues,
      IColumnValuePair oid) {
    getBatchInsertData(table).insert(inputValues, oid);
  }

  private BatchInsertData getBatchInsertData(DbMetadataTable table) {
    if (_last != null && _last.item1 == table) {
      return _last.item2;
    }
    BatchInsertData task = _dataSet.get(table);
    if (task == null) {
      task = new BatchInsertData(table);
      _dataSet.put(table, task);
    }
    _last = new Tuple<>(table, task);
    return task;
  }

  public IDatabaseTask[] createTasks() {
    List<IDatabaseTask> result = new ArrayList<>();
    // Worked out once for all tables; null means no single index was found, so every task below is
    // a plain BatchInsertTask.
    Long shardingTableIndex = readShardingTableIndex();
    for (BatchInsertData data : _dataSet.values()) {
      DbMetadataTable table = data.getTable();
      int tableLevel = CRUDHelper.getTableLevel(table);
      List<Tuple<String, DbMetadataColumn[]>> columnsByTableGroup = table.getColumnsByTableGroup();
      for (Tuple<String, DbMetadataColumn[]> group : columnsByTableGroup) {
        String groupName = group.item1;
        DbMetadataColumn[] columns = group.item2;
        // With extension-table relation fields turned on, a named (extension) group of a child
        // table gets the parent relation's child column added to the end of its columns, so that
        // column is part of the group's insert.
        if (CRUDHelper.getExTableHaveRelitionField() && table.getParentRelation() != null
            && StringUtils.isNotBlank(groupName)) {
          DbMetadataColumn[] columns2 = new DbMetadataColumn[columns.length + 1];
          System.arraycopy(columns, 0, columns2, 0, columns.length);
          columns2[columns.length] = table.getParentRelation().getChildColumn();
          columns = columns2;
        }
        // A blank group name is the main table. For example, tableLevel 2 gives 3 for the main
        // group and 4 for a named group, and tableLevel 3 gives 5 and 6, so a table's main group
        // sorts before its extension groups.
        int level = tableLevel * 2 - (StringUtils.isBlank(groupName) ? 1 : 0);
        String tableName = CRUDHelper.getTableNameWithGroup(table.getName(), groupName);
        // A sharding task is used only when an index was found, ShardingHinter does not treat the
        // table as a main table, and DB reports it as sharded; the physical table name comes from
        // that index.
        if (shardingTableIndex != null && !ShardingHinter.isMainTable(tableName)
            && DB.isSharded(tableName)) {
          String shardingTableName = TableName.of(tableName).getShardingTable(shardingTableIndex);
          BatchInsertShardingTask task = new BatchInsertShardingTask(dbRoute, tableName,
              shardingTableName, columns, level, data.getRows(), data.getOIds());
          result.add(task);
        } else {
          BatchInsertTask task = new BatchInsertTask(dbRoute, tableName, columns, level,
              data.getRows(), data.getOIds());
          result.add(task);
        }
      }
    }
    return result.toArray(new IDatabaseTask[result.size()]);
  }

  /**
   * Uses the first table with no parent relation, in map order, as the root. It returns null when
   * there is no root, XDB is off, parse-skip is off, there is no hint context, the hint is
   * skipped, or the hint does not give exactly one index.
   */
  private Long readShardingTableIndex() {
    DbMetadataTable rootTable = null;
    for (BatchInsertData data : _dataSet.values()) {
      DbMetadataTable table = data.getTable();
      if (table.getParentRelation() == null) {
        rootTable = table;
        break;
      }
    }
    if (rootTable != null && DB.isXDBEnable()) {
      if (XDBConfig.get().isParseSkip()) {
        ShardingHintContext ctx = ShardingHintContext.get();
        if (ctx != null && !ctx.isSkipHint()) {
          try {
            // The lookup runs inside the XDB table-manager context that DB sets up; any exception
            // is logged and becomes null, so createTasks falls back to plain tasks.
            return DB.__setupExtContextForUsingXdbTableManager(dbRoute, false, () -> {
              ShardingConfig hintConfig = ctx.findHintConfig();
              long[] shardingIndex = ctx.tryShardingIndex(hintConfig);
              if (shardingIndex != null && shardingIndex.length == 1) {
                return shardingIndex[0];
              } else {
                return null;
              }
            });
          } catch (Exception e) {
            log.error("readShardingTableIndex error:" + e.getMessage(), e);
            return null;
          }
        }
      }
    }
    return null;
  }

}
