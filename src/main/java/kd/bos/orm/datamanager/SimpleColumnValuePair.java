/*
 * Pairs a column with a value fixed at construction; unlike ParentOidColumnValuePair it never
 * reflects a key assigned later.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * A fixed value for a column.
 */
public class SimpleColumnValuePair implements IColumnValuePair {
	private final DbMetadataColumn column;
	private final Object value;

	public SimpleColumnValuePair(DbMetadataColumn column, Object value) {
		this.column = column;
		this.value = value;
	}

	@Override
	public DbMetadataColumn getColumn() {
		return column;
	}

	@Override
	public Object getValue() {
		return value;
	}

	/** Immutable: replace the pair instead. */
	@Override
	public void setValue(Object value) {
		throw new UnsupportedOperationException();
	}
}
