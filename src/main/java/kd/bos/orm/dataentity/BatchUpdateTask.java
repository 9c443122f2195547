/*
 * Runs one batched UPDATE, keyed by primary key, for rows that share a column set, and may then
 * pass the changed data to the data sync agent. The SQL has one placeholder per column plus one
 * for the key, and each row is paired with the id at the same position in ids. The batch runs
 * under a sharding hint context when ShardingHinter returns one, and inside a transaction it is
 * wrapped in a DtsThreadContext. After the update, an UpdateDataSyncValue is sent if account DTS
 * is on, the table and entity pass DataSyncAgent's checks and a transaction is active; errors in
 * this step are only logged. getLevel returns 0, so the task sorts before any task with a higher
 * level.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveMetaRow;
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
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.UpdateDataSyncValue;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.xdb.hint.ShardingHintContext;

public class BatchUpdateTask extends BatchInsertTask {

  /**
   * The column used in the WHERE clause; ids and saveRows must line up index by index with rows.
   */
  private DbMetadataColumn primaryKey;
  private List<Object> ids;
  private List<ISaveMetaRow> saveRows;

  private static final Log log = LogFactory.getLog("BatchUpdateTask");

  public BatchUpdateTask(DBRoute dbRoute, String tableNameWithGroup,
      DbMetadataColumn[] columns, List<Object[]> rows, List<IColumnValuePair> oids,
      DbMetadataColumn primaryKey, List<Object> ids, List<ISaveMetaRow> saveRows, int level) {
    super(dbRoute, tableNameWithGroup, columns, level, rows, oids);
    this.primaryKey = primaryKey;
    this.ids = ids;
    this.saveRows = saveRows;
  }

  @Override
  public int execute() {
    StringBuilder fields = new StringBuilder();
    for (DbMetadataColumn column : this.columns) {
      // Each column adds "name=placeholder," and the last comma is removed below, so columns must
      // not be empty, or deleteCharAt(-1) throws; columns A and B give
      // "A=<placeholder>,B=<placeholder>".
      fields.append(column.getName()).append('=').append(column.getPlaceholder()).append(',');
    }
    fields.deleteCharAt(fields.length() - 1);
    String sql = "UPDATE " + this.tableName + " SET " + fields + " WHERE "
        + this.primaryKey.getName() + "=?";

    List<Object[]> listParas = new ArrayList<>(this.rows.size());
    int j = 0;
    for (Object[] row : this.rows) {
      List<SqlParameter> sqlPsList = new ArrayList<>(this.columns.length + 1);
      for (DbMetadataColumn column : this.columns) {
        column.addSqlParameter(sqlPsList, row);
      }
      // The key parameter goes last to match the trailing "=?" of the WHERE clause; ids needs at
      // least as many entries as rows.
      sqlPsList.add(new SqlParameter(primaryKey.getName(), primaryKey.getDbType(), this.ids.get(j)));
      listParas.add(sqlPsList.toArray());
      j++;
    }
    // Read once here and used again below to decide on data sync.
    boolean isInTx = TX.inTX();
    DtsThreadContext dtsContext = null;
    try {
      if (isInTx) {
        dtsContext = DtsThreadContext.create();
      }
      // The hint is built from the saved rows; it is set just before executing and closed in
      // finally, even if the batch throws.
      ShardingHintContext ctx = ShardingHinter.tryHint(tableName,
          this.saveRows.toArray(new ISaveMetaRow[this.saveRows.size()]));
      if (ctx != null) {
        ctx.set();
        try {
          DB.executeBatch(this.dbRoute, "/*ORM*/ " + sql, listParas);
        } finally {// NOSONAR
          ctx.close();
        }
      } else {
        DB.executeBatch(this.dbRoute, "/*ORM*/ " + sql, listParas);
      }
    } finally {// NOSONAR
      if (dtsContext != null) {
        dtsContext.close();
      }
    }

    try {
      if (DtsAccountPower.isAccountDtsEnable() && DataSyncAgent.checkTable(tableName) && isInTx) {
        // The entity is taken from the table of the first column.
        DbMetadataTable table = this.columns[0].getTable();
        boolean isLocal = table.isLocale();
        IDataEntityType det = table.getDataEntityTypeMap().getDataEntityType();
        String entityNumber = det.getName();
        String pk = det.getPrimaryKey().getAlias();
        String mainPkName = det.getPrimaryKey().getName();
        // Walks up to the root entity, so the sync value carries the root's name and primary key
        // name, while the key alias stays the alias of this entity.
        if (det.getParent() != null) {
          IDataEntityType tmpDet = det.getParent();
          while (tmpDet.getParent() != null) {
            tmpDet = tmpDet.getParent();
          }
          entityNumber = tmpDet.getName();
          mainPkName = tmpDet.getPrimaryKey().getName();
        }
        if (DataSyncAgent.checkEntity(entityNumber)) {
          UpdateDataSyncValue value = new UpdateDataSyncValue(tableName, entityNumber, isLocal);
          value.setColumnsLs(this.columns);
          value.setRows(this.rows);
          value.setTableOids(this.ids);
          value.setTablePkField(this.primaryKey);
          value.setTablePkFieldStr(pk);
          value.setMainPKName(mainPkName);
          value.setCount(this.rows.size());
          // For locale child tables, each row is given its save row's locale value at the locale
          // column's index, which changes the shared rows in place, and parent oids are collected;
          // the count then becomes the number of parent oids.
          if (isLocal && det.getParent() != null) {
            DbMetadataColumn entityPKColumn = table.getParentRelation().getChildColumn();
            String parentPk = entityPKColumn.getName();
            DbMetadataColumn localCol = this.saveRows.get(0).getLocale().getColumn();
            List<Object> pids = new ArrayList<>(this.rows.size());
            for (int ind = 0; ind < this.rows.size(); ind++) {
              Object[] row = this.rows.get(ind);
              row[localCol.getColumnIndex()] = this.saveRows.get(ind).getLocale().getValue();
              pids.add(this.saveRows.get(ind).getParentOid().getValue());
            }
            value.addColumn(localCol);
            value.setEntityPkFieldStr(parentPk);
            value.setEntityOids(pids);
            value.setEntityPkField(entityPKColumn);
            value.setCount(pids.size());
          }
          DataSyncAgent.get().send(dbRoute, OperationType.UPDATE, value);
        }
      }
    } catch (Exception e) {
      log.error("Dts analyze error!type=update,sql=" + sql, e);
    }
    // Returns the number of rows sent in the batch, not a count reported by the database.
    return this.rows.size();
  }

  @Override
  public int getLevel() {
    return 0;
  }

}
