/*
 * Wraps a DataManagerImplement for one entity type and passes reads, selects and column-mapping
 * lookups straight to it. Writes get extra steps. A save first collects the keys of entities that
 * carry a primary-key snapshot. It then renumbers the sequence property of entry rows, delegates
 * the write, and afterwards removes those keys from the DataEntityCacheManager of the type. Update
 * and delete remove the keys they were given. The option passed to setOption is also kept here,
 * because row numbering reads its variables.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ReadWhere;

/**
 * The data manager of one entity type: DataManagerImplement plus invalidation of the entity
 * caches after writes.
 */
public class DataManager implements IDataManager {
	/**
	 * Does every read and write. Each interface method delegates to it; only the write paths add
	 * numbering or cache removal around the call.
	 */
	private final DataManagerImplement impl;
	/**
	 * Null until setOption is called. While it is null, numberRows numbers every entry.
	 */
	private OperateOption option;

	public DataManager(IDataEntityType dt) {
		this(dt, null);
	}

	public DataManager(IDataEntityType dt, DBRoute route) {
		impl = new DataManagerImplement(dt, route);
	}

	/** The keys of the entities that were loaded or saved before, so may be cached. */
	private Object[] knownPks(Object[] entities) {
		IDataEntityType dt = impl.getDataEntityType();
		List<Object> pks = new ArrayList<>();
		for (Object e : entities) {
			// Null entries and entities without a snapshot, such as newly created ones, add no
			// key.
			if (e != null && dt.getPkSnapshot(e) != null) {
				pks.add(dt.getPrimaryKey().getValueFast(e));
			}
		}
		return pks.toArray();
	}

	/**
	 * Before a save: numbers the rows of every entry 1, 2, ... (after the page start) in their
	 * current order, so added and moved rows are saved with their position; unchanged numbers stay
	 * clean. An entry that the option re-sequences from the form's temp table keeps its numbers.
	 */
	private void numberRows(Iterable<?> entities) {
		for (Object e : entities) {
			if (!(e instanceof DynamicObject)) {
				continue;
			}
			DynamicObject obj = (DynamicObject) e;
			for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
				if (p instanceof ICollectionProperty) {
					DynamicObjectCollection rows = (DynamicObjectCollection) p.getValueFast(obj);
					ISimpleProperty seq = rows.getDynamicObjectType().getSeqProperty();
					EntryInfo info = ((ICollectionProperty) p).getEntryInfo(obj);
					// The larger of the two page starts is used. For example, a page starting at
					// row 20 with three rows gets sequence values 21, 22 and 23.
					int start = Math.max(rows.getStartRowIndex(), info == null ? 0 : info.getStartRowIndex());
					String table = rows.getDynamicObjectType().getAlias();
					// A non-blank option variable "orm_formmodeltable_" plus the entry's table
					// alias turns numbering off for this entry only.
					boolean formModel = option != null && StringUtils.isNotBlank(option.getVariableValue("orm_formmodeltable_" + table, ""));
					// An entry type without a sequence property is left unnumbered.
					for (int i = 0; seq != null && !formModel && i < rows.size(); i++) {
						seq.setValue(rows.get(i), start + i + 1);
					}
					// Sub-entry rows are numbered even when this level was skipped.
					numberRows(rows);
				}
			}
		}
	}

	private void invalidate(Object[] pks) {
		// For a type without a primary key, nothing is removed.
		if (impl.getDataEntityType().getPrimaryKey() == null) {
			return;
		}
		DataEntityCacheManager cm = new DataEntityCacheManager(impl.getDataEntityType());
		for (int i = 0; i < pks.length; i++) {
			// The array is rewritten in place, with each DynamicObject replaced by its key. This
			// is why update passes a clone, and why delete changes the caller's array.
			pks[i] = pks[i] instanceof DynamicObject ? ((DynamicObject) pks[i]).getPkValue() : pks[i];
		}
		// An empty key array, for example from saving only new entities, falls back to
		// removeByFilterDt.
		if (pks.length > 0) {
			cm.removeByPrimaryKey(pks);
		} else {
			cm.removeByFilterDt();
		}
	}

	@Override
	public IDataEntityType getDataEntityType() {
		return impl.getDataEntityType();
	}

	@Override
	public void setDataEntityType(IDataEntityType value) {
		impl.setDataEntityType(value);
	}

	@Override
	public DataEntityTypeMap getDataEntityTypeMap() {
		return impl.getDataEntityTypeMap();
	}

	@Override
	public void setOption(OperateOption value) {
		// Stored locally as well as on impl, because numberRows reads it directly.
		option = value;
		impl.setOption(value);
	}

	@Override
	public void setCurrentUserId(Object id) {
		impl.setCurrentUserId(id);
	}

	@Override
	public void setSelectHeadOnly(boolean selectHeadOnly) {
		impl.setSelectHeadOnly(selectHeadOnly);
	}

	@Override
	public void setStartRowIndex(int start) {
		impl.setStartRowIndex(start);
	}

	@Override
	public void setPageSize(Integer pageSize) {
		impl.setPageSize(pageSize);
	}

	@Override
	public Object read(Object oid) {
		return impl.read(oid);
	}

	@Override
	public Object[] read(Object[] ids) {
		return impl.read(ids);
	}

	@Override
	public Object[] read(List<Object> ids) {
		return impl.read(ids);
	}

	@Override
	public Object[] read(ReadWhere where) {
		return impl.read(where);
	}

	@Override
	public List<Object> select(String where) {
		return impl.select(where);
	}

	@Override
	public List<Object> select(List<Object> oids) {
		return impl.select(oids);
	}

	@Override
	public Object[] fetchEntryRows(DynamicObjectCollection coll, int startRowIndex, int pageSize) {
		return impl.fetchEntryRows(coll, startRowIndex, pageSize);
	}

	@Override
	public void save(Object dataEntity) {
		save(new Object[] { dataEntity });
	}

	@Override
	public void save(Object[] dataEntities) {
		save(dataEntities, true);
	}

	@Override
	public void save(Object[] dataEntities, boolean commitSnapData) {
		Object[] pks = knownPks(dataEntities);
		// Numbering runs before impl.save so that the written rows carry the new sequence values.
		numberRows(Arrays.asList(dataEntities));
		impl.save(dataEntities, commitSnapData);
		// Keys were gathered before the write, so the key set reflects which entities existed
		// before this save.
		invalidate(pks);
	}

	@Override
	public void update(Object[] dataEntities) {
		// An update does not renumber entry rows.
		impl.update(dataEntities);
		// an update writes existing rows, with or without a snapshot: all may be cached
		invalidate(dataEntities.clone());
	}

	@Override
	public void commitSnapData(Object[] dataEntities) {
		// Neither numbers rows nor touches the cache.
		impl.commitSnapData(dataEntities);
	}

	@Override
	public ISaveDataSet getSaveDataSet(Object[] dataEntities, boolean includeDefaultValue) {
		// Numbering here makes the data set match what save would write.
		numberRows(Arrays.asList(dataEntities));
		return impl.getSaveDataSet(dataEntities, includeDefaultValue);
	}

	@Override
	public boolean delete(Object oid) {
		// A null oid is passed on as a null array. The result is true when at least one row was
		// deleted.
		return delete(oid == null ? null : new Object[] { oid }) > 0;
	}

	@Override
	public int delete(Object[] oids) {
		int n = impl.delete(oids);
		invalidate(oids);
		return n;
	}

	@Override
	public int delete(List<? extends Object> oids) {
		// toArray gives a new array, so the in-place key rewrite does not reach the caller's list.
		return delete(oids.toArray());
	}

	@Override
	public boolean tryGetTableMaping(String path, RefObject<DbMetadataTable> table, RefObject<String> errorMessage) {
		return impl.tryGetTableMaping(path, table, errorMessage);
	}

	@Override
	public boolean tryGetColumnMaping(String path, RefObject<DbMetadataColumn> column, RefObject<String> errorMessage) {
		return impl.tryGetColumnMaping(path, column, errorMessage);
	}
}
