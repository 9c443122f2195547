package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.PkSnapshotSet;

/**
 * The snapshots of all tables being collected for one entity (or one save).
 */
public class RuntimePkSnapshotSet {
	public PkSnapshotSet PkSnapshotSet;
	public RuntimePkSnapshot[] Tables;

	public void complete() {
		// Tables must be set first; every table is then completed.
		for (RuntimePkSnapshot t : Tables) {
			t.complete();
		}
	}
}
