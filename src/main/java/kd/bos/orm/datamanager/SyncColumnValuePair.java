/*
 * Links one database column to one property of one entity object. getValue and setValue go through
 * the property on every call, so the pair always reflects the entity's current value. A clone is a
 * new pair that shares the same column, property and entity.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

public final class SyncColumnValuePair implements IColumnValuePair, Cloneable {
	private IDataEntityProperty	_sp;
	private Object				_dataEntity;

	public SyncColumnValuePair() {
	}

	private DbMetadataColumn	_column;

	public SyncColumnValuePair(DbMetadataColumn column, IDataEntityProperty sp, Object dataEntity) {
		assert sp != null;
		assert dataEntity != null;
		_column = column;
		_sp = sp;
		_dataEntity = dataEntity;
	}

	@Override
    public DbMetadataColumn getColumn() {
		return _column;
	}

    /**
     * Returns null for entities that are not DynamicObject instances.
     */
    public DynamicObject getDataEntity() {
		if (_dataEntity instanceof DynamicObject)
			return (DynamicObject) _dataEntity;
		else
			return null;
	}

	@Override
    public Object getValue() {
		return _sp.getValue(_dataEntity);
	}

	@Override
    public void setValue(Object value) {
		_sp.setValue(_dataEntity, value);
	}

	@Override
    public SyncColumnValuePair clone() {
		SyncColumnValuePair copy = new SyncColumnValuePair();
		copy._sp = _sp;
		copy._dataEntity = _dataEntity;
		copy._column = _column;
		return copy;
	}
}
