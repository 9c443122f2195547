package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.SaveDataTableCollection;

/**
 * The tables one save writes, root table first.
 */
public class SaveDataSet implements ISaveDataSet {
	private final SaveDataTableCollection tables = new SaveDataTableCollection();

	@Override
	public SaveDataTableCollection getTables() {
		return tables;
	}

	/** Adds the tables of a later batch of the same save; every batch builds the same tables in the same order. */
	public SaveDataSet addBatch(SaveDataSet batch) {
		// Tables pair by index, not name, so a batch with fewer tables throws.
		for (int i = 0; i < tables.size(); i++) {
			((SaveDataTable) tables.get(i)).addRows((SaveDataTable) batch.tables.get(i));
		}
		return this;
	}

	/** Decides insert, update or delete per row against the snapshot of each table. */
	public void analyseRows(PkSnapshotSet s) {
		for (ISaveDataTable table : tables) {
			// A null set, or no matching name, analyses the table with a null snapshot.
			PkSnapshot snapshot = null;
			if (s != null) {
				for (PkSnapshot p : s.Snapshots) {
					// Names match case-insensitively. If several match, the last one wins.
					if (p.TableName.equalsIgnoreCase(table.getSchema().getName())) {
						snapshot = p;
					}
				}
			}
			((SaveDataTable) table).analyseRows(snapshot);
		}
	}
}
