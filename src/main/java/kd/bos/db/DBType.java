package kd.bos.db;

/**
 * Database products the layer tells apart; it runs on PostgreSQL.
 */
public enum DBType {
	/**
	 * Only DM is tested for, through TableVariableUtil.isDMDbType.
	 */
	PostgreSQL, DM
}
