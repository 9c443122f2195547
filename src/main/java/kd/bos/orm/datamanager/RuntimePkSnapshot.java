package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.PkSnapshot;

/**
 * A table snapshot being collected: its keys and, for entry rows, each row's parent key.
 */
public class RuntimePkSnapshot {
	public final PkSnapshot Snapshot;
	public List<Object> Oids = new ArrayList<>();
	public List<Object> parentIds = new ArrayList<>();

	public RuntimePkSnapshot(PkSnapshot snapshot) {
		Snapshot = snapshot;
	}

	/** Copies the keys into the snapshot; the parent keys only when there is one per key. */
	void complete() {
		Snapshot.Oids = Oids.toArray();
		// For example, 3 keys with 2 parent keys leave Opids as it was, since keys and parents no
		// longer pair up.
		if (!parentIds.isEmpty() && parentIds.size() == Oids.size()) {
			Snapshot.Opids = parentIds.toArray();
		}
	}
}
