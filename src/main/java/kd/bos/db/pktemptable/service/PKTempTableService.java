package kd.bos.db.pktemptable.service;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTableHints;
import kd.bos.db.pktemptable.config.PKTempTableConfig;

/**
 * Makes key temp tables on one route. The flag allows sharing a table within a transaction;
 * tables are not shared here, so it changes nothing.
 */
public class PKTempTableService {
	private final DBRoute route;

	PKTempTableService(DBRoute route) {
		this.route = route;
	}

	public AbstractPKTempTable createPKLong(boolean reuseInTx) {
		// Anonymous subclasses, as AbstractPKTempTable is abstract.
		return new AbstractPKTempTable(route, "bigint") {
		};
	}

	public AbstractPKTempTable createPKString(boolean reuseInTx) {
		// Strings longer than 255 characters are refused by PostgreSQL on insert.
		return new AbstractPKTempTable(route, "varchar(255)") {
		};
	}

	public AbstractPKTempTable createPKBigString(boolean reuseInTx) {
		// Default 2000 unless the thread's open hint asks for more.
		int width = Math.max(PKTempTableConfig.getConfigurationBigStringLength(), PKTempTableHints.getMaxStringLength());
		return new AbstractPKTempTable(route, "varchar(" + width + ")") {
		};
	}
}
