/*
 * Exposes the tables as a read-only List: add and remove are not supported, and package code fills
 * the list through items, so the order is the order tables were appended.
 */
package kd.bos.dataentity.metadata.database;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A read-only list of tables, also found by name without regard to case.
 */
public class DbMetadataTableCollection extends AbstractList<DbMetadataTable> {
	final List<DbMetadataTable> items = new ArrayList<>();

	@Override
	public DbMetadataTable get(int index) {
		return items.get(index);
	}

	@Override
	public int size() {
		return items.size();
	}

	/**
	 * A linear, case-insensitive scan where the first matching table wins; null means no table has
	 * that name.
	 */
	public DbMetadataTable get(String name) {
		for (DbMetadataTable t : items) {
			if (t.getName().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}

	public DbMetadataTable getItem(String name) {
		return get(name);
	}
}
