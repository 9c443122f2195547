/*
 * Groups row updates into batches keyed first by table schema, then by table group plus the exact
 * set of changed column indexes. As a result, every row in a batch changes the same columns of the
 * same physical table. createTasks turns each batch into a level-0 BatchUpdateTask, in the order
 * the batches were first seen.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DBRoute;

/**
 * Collects the rows to update and makes one batch per table group and set of changed columns.
 */
public class BatchUpdateTaskContainer {
	private final DBRoute dbRoute;
	private final Map<DbMetadataTable, Map<String, Batch>> batches = new LinkedHashMap<>();

	private static class Batch {
		final String tableName;
		final DbMetadataColumn[] columns;
		final List<Object[]> rows = new ArrayList<>();
		final List<IColumnValuePair> oids = new ArrayList<>();
		final List<Object> ids = new ArrayList<>();
		final List<ISaveMetaRow> saveRows = new ArrayList<>();

		Batch(String tableName, DbMetadataColumn[] columns) {
			this.tableName = tableName;
			this.columns = columns;
		}
	}

	public BatchUpdateTaskContainer(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}

	public void update(ISaveDataTable table, ISaveMetaRow saveRow) {
		DbMetadataTable schema = table.getSchema();
		IColumnValuePair[] values = saveRow.getDirtyValues().toArray(new IColumnValuePair[0]);
		// The full-width row, with defaults filled and the key set from the oid, is a single array
		// shared by every batch this row joins.
		Object[] row = BatchInsertData.toRow(schema, values, saveRow.getOid());
		Map<String, TreeMap<Integer, DbMetadataColumn>> groups = new LinkedHashMap<>();
		for (IColumnValuePair v : values) {
			DbMetadataColumn c = v.getColumn();
			// Values whose column has no index in the table are left out, as in toRow.
			if (c.getColumnIndex() >= 0) {
				groups.computeIfAbsent(c.getTableGroup(), g -> new TreeMap<>()).put(c.getColumnIndex(), c);
			}
		}
		Map<String, Batch> byKey = batches.computeIfAbsent(schema, t -> new LinkedHashMap<>());
		for (Map.Entry<String, TreeMap<Integer, DbMetadataColumn>> g : groups.entrySet()) {
			// Key example: group x with changed indexes 5 and 2 gives "x[2, 5]". The TreeMap sorts
			// the indexes, so the same columns in any order share one batch.
			String key = g.getKey() + g.getValue().keySet();
			Batch b = byKey.computeIfAbsent(key, k -> new Batch(CRUDHelper.getTableNameWithGroup(schema.getName(), g.getKey()),
					g.getValue().values().toArray(new DbMetadataColumn[0])));
			b.rows.add(row);
			b.oids.add(saveRow.getOid());
			// The save row must carry an oid; its value becomes this row's id in the batch.
			b.ids.add(saveRow.getOid().getValue());
			b.saveRows.add(saveRow);
		}
	}

	public IDatabaseTask[] createTasks() {
		List<IDatabaseTask> tasks = new ArrayList<>();
		for (Map.Entry<DbMetadataTable, Map<String, Batch>> t : batches.entrySet()) {
			for (Batch b : t.getValue().values()) {
				tasks.add(new BatchUpdateTask(dbRoute, b.tableName, b.columns, b.rows, b.oids, t.getKey().getPrimaryKey(), b.ids,
						b.saveRows, 0));
			}
		}
		return tasks.toArray(new IDatabaseTask[0]);
	}
}
