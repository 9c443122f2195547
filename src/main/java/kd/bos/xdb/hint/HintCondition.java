package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

/**
 * A condition on a sharding column that tells which shards a statement needs.
 */
public class HintCondition {
	private final String column;
	private final FilterType filterType;
	private final Object value;

	/**
	 * Nothing is checked; a null part prints as "null" in toString.
	 */
	public HintCondition(String column, FilterType filterType, Object value) {
		this.column = column;
		this.filterType = filterType;
		this.value = value;
	}

	@Override
	public String toString() {
		// column is a String, so the char is joined as text even when column is null, giving for
		// example "fid in_range 5".
		return column + ' ' + filterType + ' ' + value;
	}
}
