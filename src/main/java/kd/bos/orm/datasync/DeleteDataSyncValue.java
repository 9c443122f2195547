/*
 * Turns the deleted root keys given by setOids into one empty row and one entity key each, built
 * once on the first getRows or getEntityKeys.
 */
package kd.bos.orm.datasync;

import java.util.Collections;

/**
 * Deleted entities, by root key.
 */
public class DeleteDataSyncValue extends DataSyncValue {
	private Object[] oids;

	public DeleteDataSyncValue(String tableName, String entityNumber) {
		super(tableName, entityNumber);
	}

	public void setOids(Object[] oids) {
		this.oids = oids;
	}

	@Override
	protected void build() {
		if (!rows.isEmpty() || oids == null) {
			return;
		}
		for (Object oid : oids) {
			rows.add(Collections.emptyMap());
			entityKeys.add(oid);
		}
	}
}
