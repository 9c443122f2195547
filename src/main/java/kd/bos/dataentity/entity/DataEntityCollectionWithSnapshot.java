package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Root entities with the snapshot of their primary keys at read time.
 */
public class DataEntityCollectionWithSnapshot<T> extends ArrayList<T> {
	/**
	 * Stays null until setPkSnapshot is called.
	 */
	private PkSnapshot pkSnapshot;

	/** parent is not kept: these collections are never owned. */
	public DataEntityCollectionWithSnapshot(Object parent, List<T> items) {
		// Copies items into this list, so later changes to items do not show here.
		super(items);
	}

	public PkSnapshot getPkSnapshot() {
		return pkSnapshot;
	}

	public void setPkSnapshot(PkSnapshot pkSnapshot) {
		this.pkSnapshot = pkSnapshot;
	}
}
