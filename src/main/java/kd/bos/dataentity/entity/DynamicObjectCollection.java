/*
 * Tracks removals made through both remove methods and clear: each removed row joins deleteRows
 * and flags the owner's state, unless this happens between beginInit and endInit; nothing here
 * ever empties deleteRows.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of a collection property: added rows get the owner as parent, removed rows are kept
 * in getDeleteRows() until the next commit and flag the owner.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> implements ISupportInitialize {
	private final DynamicObjectType type;
	private final Object parent;
	private final List<DynamicObject> deleteRows = new ArrayList<>();
	private int startRowIndex;
	private boolean initializing;

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public List<DynamicObject> getDeleteRows() {
		return deleteRows;
	}

	/** The top entity above this collection's owner. */
	public DynamicObject getRootEntity() {
		// Climbs parent links from the owner: for a sub-entry whose owner's parent is the header,
		// e goes from the owner to the header and stops, since the header has no parent; a null
		// owner gives null.
		Object e = parent;
		while (e instanceof DynamicObject && ((DynamicObject) e).getParent() != null) {
			e = ((DynamicObject) e).getParent();
		}
		return (DynamicObject) e;
	}

	public int getStartRowIndex() {
		return startRowIndex;
	}

	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}

	@Override
	public boolean add(DynamicObject row) {
		// The row's parent becomes the collection's owner, replacing any earlier parent.
		row.setParent(parent);
		return super.add(row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			add(row);
		}
		// True whenever rows is non-empty.
		return !rows.isEmpty();
	}

	@Override
	public DynamicObject remove(int index) {
		// An out-of-range index throws in super.remove before anything is recorded.
		DynamicObject row = super.remove(index);
		removed(row);
		return row;
	}

	@Override
	public boolean remove(Object row) {
		boolean found = super.remove(row);
		if (found) {
			removed((DynamicObject) row);
		}
		return found;
	}

	@Override
	public void clear() {
		// Each row is recorded before super.clear empties the list.
		for (DynamicObject row : this) {
			removed(row);
		}
		super.clear();
	}

	private void removed(DynamicObject row) {
		if (initializing) {
			return;
		}
		deleteRows.add(row);
		// The row is recorded either way; only an owner that is a DataEntityBase is flagged.
		if (parent instanceof DataEntityBase) {
			((DataEntityBase) parent).getDataEntityState().setRemovedItems(Boolean.TRUE);
		}
	}

	@Override
	public void beginInit() {
		initializing = true;
	}

	@Override
	public void endInit() {
		initializing = false;
	}
}
