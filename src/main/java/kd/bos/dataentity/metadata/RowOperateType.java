package kd.bos.dataentity.metadata;

/**
 * What saving does with a row.
 */
public enum RowOperateType {
	/**
	 * None: the row is left untouched by this save.
	 */
	None, Insert, Update
}
