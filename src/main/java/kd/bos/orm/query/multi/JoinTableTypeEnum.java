package kd.bos.orm.query.multi;

/**
 * Why a table is joined: a referenced basedata, an entry, a language table or a table-group
 * extension table.
 */
public enum JoinTableTypeEnum {
	/**
	 * Fixed when a JoinTableInfo is created; copy() keeps it.
	 */
	basedata, entry, multi_lang, extend
}
