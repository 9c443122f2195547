package kd.bos.orm.datasync.agent;

import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.dts.DtsService;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.OperationType;
import kd.bos.util.ConfigurationUtil;

/**
 * Sends the changes of synced entities to the data sync service once the transaction commits.
 */
public final class DataSyncAgent {
	private static final DataSyncAgent agent = new DataSyncAgent();

	public static DataSyncAgent get() {
		return agent;
	}

	/** Tables are not configured on their own: any table may belong to a synced entity. */
	public static boolean checkTable(String tableName) {
		return DtsService.isEnable();
	}

	public static boolean checkEntity(String entityNumber) {
		return DtsService.isConfigured(entityNumber);
	}

	/** Searching the entity through the synced index is on (dts.sync.enable, dts.query.enable). */
	public static boolean isQueryEnable(String entityName) {
		// All four must hold: sync is on, sync covers all accounts or this one, query is on, and
		// the entity is configured.
		return ConfigurationUtil.getBoolean("dts.sync.enable", true)
				&& (ConfigurationUtil.getBoolean("dts.sync.allAccount.enable", false) || DtsAccountPower.isAccountDtsEnable())
				&& ConfigurationUtil.getBoolean("dts.query.enable", true) && checkEntity(entityName);
	}

	public void send(DBRoute route, OperationType op, DataSyncValue value) {
		// Keys and rows are built now, not at commit, so later setters are not seen.
		List<Object> keys = value.getEntityKeys();
		List<Map<String, Object>> rows = value.getRows();
		// The change is sent only after the transaction commits.
		TX.addCommitListener(() -> DtsService.receive(op.name(), value.getEntityNumber(), value.getTableName(), keys, rows));
	}
}
