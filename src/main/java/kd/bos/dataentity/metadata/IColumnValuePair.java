package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * A column and the value to write to it.
 */
public interface IColumnValuePair {
	DbMetadataColumn getColumn();

	Object getValue();

	/**
	 * Lets the value be replaced before it is written.
	 */
	void setValue(Object value);
}
