package kd.bos.dataentity.entity;

/**
 * When the database fills a column that must be read back after saving.
 */
public enum AutoSync {
	/**
	 * Never means the column is not read back after saving.
	 */
	Never, OnInsert, OnUpdate, Always
}
