/*
 * Gathers the database tasks of one save and runs them in level order when commitDbTask is called.
 * In batch mode, inserts and updates go into containers and become tasks only at commit. Otherwise
 * they become tasks at once through CRUDHelper. Deletes, sequence updates and form-model syncs are
 * always added as tasks right away. commitDbTask moves the container tasks into the shared list,
 * sorts it by getLevel in ascending order and runs each task.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DBRoute;

/**
 * 任务集合
 */
class OrmDBTasks {

  private List<IDatabaseTask> lstSqlObj = new ArrayList<>();
  private DBRoute dbRoute;

  private BatchInsertTaskContainer batchInsertTaskContainer;
  private BatchUpdateTaskContainer batchUpdateTaskContainer;
  /**
   * The two containers exist only when this is true; without batch mode they stay null and
   * commitDbTask skips them.
   */
  private boolean isBatch;

  public OrmDBTasks(boolean isBatch, DBRoute dbRoute) {
    this.isBatch = isBatch;
    this.dbRoute = dbRoute;
    if (isBatch) {
      this.batchInsertTaskContainer = new BatchInsertTaskContainer(dbRoute);
      this.batchUpdateTaskContainer = new BatchUpdateTaskContainer(dbRoute);
    }
  }

  public void insert(DbMetadataTable table, IColumnValuePair[] inputValues,
      IColumnValuePair[] outputValues, IColumnValuePair oid) {
    if (this.isBatch) {
      this.batchInsertTaskContainer.insert(table, inputValues, oid);
      return;
    }
    addDbTasks(CRUDHelper.insert(dbRoute, table, inputValues, outputValues, oid));
  }

  public void update(ISaveDataTable table, ISaveMetaRow saveRow) {
    if (this.isBatch) {
      this.batchUpdateTaskContainer.update(table, saveRow);
      return;
    }
    addDbTasks(CRUDHelper.update(dbRoute, table.getSchema(),
        saveRow.getDirtyValues().toArray(new IColumnValuePair[0]), saveRow.getOid(),
        saveRow.getVersion()));
  }

  public List<SqlTask> delete(DbMetadataTable table, Object[] oids, Object[] originalVersions) {
    List<SqlTask> tasks = CRUDHelper.delete(dbRoute, table, oids, originalVersions);
    addDbTasks(tasks);
    return tasks;
  }

  public void commitDbTask() {
    if (batchInsertTaskContainer != null) {
      for (IDatabaseTask dbTask : batchInsertTaskContainer.createTasks()) {
        addDbTask(dbTask);
      }
      // Set to null after being drained, so a later commit does not add these batch tasks a second
      // time.
      batchInsertTaskContainer = null;
    }

    if (batchUpdateTaskContainer != null) {
      for (IDatabaseTask dbTask : batchUpdateTaskContainer.createTasks()) {
        addDbTask(dbTask);
      }
      batchUpdateTaskContainer = null;
    }
    executeDbTasks(this.lstSqlObj);
  }

  private void executeDbTasks(List<IDatabaseTask> tasks) {
    // Collections.sort is stable, so tasks with the same level run in the order they were added;
    // for example, delete tasks added before commit run ahead of batch insert tasks of the same
    // level.
    Collections.sort(tasks, new Comparator<IDatabaseTask>() {
      @Override
      public int compare(IDatabaseTask o1, IDatabaseTask o2) {
        return Integer.compare(o1.getLevel(), o2.getLevel());
      }
    });
    for (IDatabaseTask item : tasks) {
      // Return values are ignored; an exception from one task stops every task after it.
      item.execute();
    }
  }

  private void addDbTasks(Collection<SqlTask> dbTasks) {
    for (SqlTask task : dbTasks) {
      addDbTask(task);
    }
  }

  private void addDbTask(IDatabaseTask dbTask) {
    this.lstSqlObj.add(dbTask);
  }

  /**
   * The returned task is already queued; it runs only when commitDbTask is called.
   */
  public BatchUpdateSeqTask updateSeq(DbMetadataTable table,
      List<ThreeTuple<Object, Object, Integer>> list) {
    BatchUpdateSeqTask dbTask = new BatchUpdateSeqTask(dbRoute, table, list);
    addDbTask(dbTask);
    return dbTask;
  }

  public SyncFormModelTableTask syncFormModelTable(DbMetadataTable table, String formmodeltable,
      List<ThreeTuple<Object, Object, Integer>> list) {
    SyncFormModelTableTask dbTask = new SyncFormModelTableTask(dbRoute, table, formmodeltable, list);
    addDbTask(dbTask);
    return dbTask;
  }

}
