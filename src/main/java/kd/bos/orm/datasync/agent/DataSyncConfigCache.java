package kd.bos.orm.datasync.agent;

import kd.bos.dts.DtsService;

/**
 * The data sync configuration of entities.
 */
public final class DataSyncConfigCache {
	private static final DataSyncConfigCache cache = new DataSyncConfigCache();

	public static DataSyncConfigCache get() {
		return cache;
	}

	/** The synced fields of the entity for a use ("quicksearch"), comma separated; null for none. */
	public String getFieldsByEntityName(String entityName, String usage) {
		// Any other use, including null, gives null without asking the service.
		return "quicksearch".equals(usage) ? DtsService.getFields(entityName) : null;
	}
}
