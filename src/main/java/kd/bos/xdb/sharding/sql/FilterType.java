package kd.bos.xdb.sharding.sql;

/**
 * How a hint condition's value restricts its column.
 */
public enum FilterType {
	/**
	 * HintCondition.toString prints this constant under its own name.
	 */
	in_range
}
