package kd.bos.dataentity.entity;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * What saving needs to know of an entity: whether it came from the database, which properties
 * changed since, the primary keys per table at load or last save, and the page of each entry.
 */
public class DataEntityState {
	private final DataEntityBase owner;
	private final BitSet dirty = new BitSet();
	private boolean fromDatabase;
	/**
	 * Null rather than FALSE when no rows were removed; setDirty(false) resets it to null.
	 */
	private Boolean removedItems;
	private PkSnapshotSet pkSnapshotSet;
	private final Map<String, EntryInfo> entryInfos = new HashMap<>();

	DataEntityState(DataEntityBase owner) {
		this.owner = owner;
	}

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	/** Marks every property dirty, or clears all dirty flags and the removed rows flag. */
	public void setDirty(boolean dirty) {
		// Cleared first, so bits beyond the current property count never survive.
		this.dirty.clear();
		if (dirty) {
			// Sets bits 0 to count-1, so with 5 properties ordinals 0 to 4 become dirty; the
			// removed rows flag is left alone.
			this.dirty.set(0, owner.getPropertyCount());
		} else {
			removedItems = null;
		}
	}

	public boolean isPropertyDirty(int ordinal) {
		return dirty.get(ordinal);
	}

	public void setPropertyDirty(int ordinal, boolean value) {
		dirty.set(ordinal, value);
	}

	public boolean getDataEntityDirty() {
		// True when any property bit is set; removed rows alone do not make the entity dirty.
		return !dirty.isEmpty();
	}

	/** TRUE once rows were removed from the entity's collections; null otherwise. */
	public Boolean getRemovedItems() {
		return removedItems;
	}

	void setRemovedItems(Boolean removedItems) {
		this.removedItems = removedItems;
	}

	public PkSnapshotSet getPkSnapshotSet() {
		return pkSnapshotSet;
	}

	public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
		this.pkSnapshotSet = pkSnapshotSet;
	}

	public void setEntryRowCount(String entryName, int rowCount) {
		entryInfo(entryName).setRowCount(rowCount);
	}

	public void setEntryPageSize(String entryName, int pageSize) {
		entryInfo(entryName).setPageSize(pageSize);
	}

	public void setEntryStartRowIndex(String entryName, int startRowIndex) {
		entryInfo(entryName).setStartRowIndex(startRowIndex);
	}

	/** A copy of the page info of an entry, or null when it was not paged. */
	public EntryInfo getEntryInfo(String entryName) {
		EntryInfo info = entryInfos.get(entryName);
		if (info == null) {
			return null;
		}
		// Returns a copy, so callers cannot change the stored page info through it.
		EntryInfo copy = new EntryInfo();
		copy.setPageSize(info.getPageSize());
		copy.setStartRowIndex(info.getStartRowIndex());
		copy.setRowCount(info.getRowCount());
		return copy;
	}

	private EntryInfo entryInfo(String entryName) {
		// Created on the first set; the unset page fields stay 0 and rowCount stays null.
		return entryInfos.computeIfAbsent(entryName, k -> new EntryInfo());
	}
}
