package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The snapshots of all tables of a root entity.
 */
public class PkSnapshotSet {
	public List<PkSnapshot> Snapshots;

	public PkSnapshotSet() {
		// Starts with room for four tables, and the list grows as needed.
		this(4);
	}

	public PkSnapshotSet(int capacity) {
		Snapshots = new ArrayList<>(capacity);
	}
}
