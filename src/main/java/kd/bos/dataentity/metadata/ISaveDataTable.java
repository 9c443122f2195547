package kd.bos.dataentity.metadata;

import java.util.List;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

/**
 * The rows one save writes to one table.
 */
public interface ISaveDataTable {
	/**
	 * Its column indexes address the value slots of the row arrays written in batches.
	 */
	DbMetadataTable getSchema();

	ISaveMetaRow[] getSaveRows();

	IDeleteMetaRow[] getDeleteRows();

	/** Per parent key: (parent key, first seq to shift, shift), or null. */
	List<ThreeTuple<Object, Object, Integer>> getChangeRows();
}
