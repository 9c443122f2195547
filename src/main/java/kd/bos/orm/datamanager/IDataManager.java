/*
 * Declares the operations of a data manager for one entity type: it is configured through the
 * setters, then reads entities by key, key list or ReadWhere, saves, updates and deletes them, and
 * maps dotted property paths to tables or columns.
 */
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

/**
 * Reads, saves and deletes whole entities of one entity type with their entries.
 */
public interface IDataManager {
	IDataEntityType getDataEntityType();

	void setDataEntityType(IDataEntityType value);

	DataEntityTypeMap getDataEntityTypeMap();

	void setOption(OperateOption value);

	/** Call before setOption. */
	void setCurrentUserId(Object id);

	void setSelectHeadOnly(boolean selectHeadOnly);

	void setStartRowIndex(int start);

	/** Entry rows per page; null reads all rows. */
	void setPageSize(Integer pageSize);

	Object read(Object oid);

	Object[] read(Object[] ids);

	Object[] read(List<Object> ids);

	/**
	 * ReadWhere carries either root keys or a where clause over the root table with its
	 * parameters.
	 */
	Object[] read(ReadWhere where);

	List<Object> select(String where);

	List<Object> select(List<Object> oids);

	Object[] fetchEntryRows(DynamicObjectCollection coll, int startRowIndex, int pageSize);

	void save(Object dataEntity);

	void save(Object[] dataEntities);

	void save(Object[] dataEntities, boolean commitSnapData);

	void update(Object[] dataEntities);

	void commitSnapData(Object[] dataEntities);

	ISaveDataSet getSaveDataSet(Object[] dataEntities, boolean includeDefaultValue);

	boolean delete(Object oid);

	int delete(Object[] oids);

	int delete(List<? extends Object> oids);

	/**
	 * Results come back through the RefObject holders; the boolean tells whether a mapping was
	 * found or an error message was set instead.
	 */
	boolean tryGetTableMaping(String path, RefObject<DbMetadataTable> table, RefObject<String> errorMessage);

	boolean tryGetColumnMaping(String path, RefObject<DbMetadataColumn> column, RefObject<String> errorMessage);
}
