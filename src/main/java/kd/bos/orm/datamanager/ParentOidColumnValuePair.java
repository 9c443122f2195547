package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * The parent key column of a child row; its value is read from the parent's key when asked, so a
 * key given to the parent later is seen.
 */
public class ParentOidColumnValuePair implements IColumnValuePair {
	private final DbMetadataColumn column;
	private final IDataEntityProperty sp;
	private final Object dataEntity;
	private final IColumnValuePair parentOid;

	public ParentOidColumnValuePair(DbMetadataColumn column, IDataEntityProperty sp, Object dataEntity, IColumnValuePair parentOid) {
		this.column = column;
		this.sp = sp;
		this.dataEntity = dataEntity;
		this.parentOid = parentOid;
	}

	@Override
	public DbMetadataColumn getColumn() {
		return column;
	}

	@Override
	public Object getValue() {
		// Read from the parent on each call, never stored. Null when there is no parent pair.
		return parentOid == null ? null : parentOid.getValue();
	}

	@Override
	public void setValue(Object value) {
		// Writes only the child's own property, so getValue still follows the parent. Without a
		// property the value is dropped.
		if (sp != null) {
			sp.setValue(dataEntity, value);
		}
	}
}
