/*
 * The older key temp table API, wrapping a table made by the route's service with sharing off.
 * insert forwards values, getTable gives the generated name for use in SQL, and release drops the
 * table. A second release does nothing, since close ignores repeat calls.
 */
package kd.bos.db.temptable.pk;

import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.service.AbstractPKTempTable;
import kd.bos.db.pktemptable.service.PKTempTableServiceFactory;

/**
 * The older key temp table API: a table with one column {@code fid}; release drops it.
 */
public class PKTempTable {
	private final AbstractPKTempTable table;

	private PKTempTable(AbstractPKTempTable table) {
		this.table = table;
	}

	public static PKTempTable createPKLong(DBRoute route) {
		// The false flag turns off sharing in the transaction; the service does not share tables
		// either way.
		return new PKTempTable(PKTempTableServiceFactory.getService(route).createPKLong(false));
	}

	public static PKTempTable createPKString(DBRoute route) {
		return new PKTempTable(PKTempTableServiceFactory.getService(route).createPKString(false));
	}

	public static PKTempTable createPKBigString(DBRoute route) {
		return new PKTempTable(PKTempTableServiceFactory.getService(route).createPKBigString(false));
	}

	public void insert(Collection<Object> values) {
		table.insert(values);
	}

	public String getTable() {
		return table.getName();
	}

	public void release() {
		table.close();
	}
}
