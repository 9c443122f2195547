package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDeleteMetaRow;

/**
 * A row to delete, by key.
 */
public class DeleteRow implements IDeleteMetaRow {
	/**
	 * Null until setOid is called.
	 */
	private Object oid;

	@Override
	public Object getOid() {
		return oid;
	}

	public void setOid(Object oid) {
		this.oid = oid;
	}
}
