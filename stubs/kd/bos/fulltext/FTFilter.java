/*
 * Stand-in for the full-text search server's client: a field compared with values, or-ed with
 * further filters.
 */
package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FTFilter {
	private final String property;
	private final FTValue value;
	private final List<FTFilter> ors = new ArrayList<>();

	public FTFilter(String property, FTCompare compare, FTValue value) {
		this.property = property;
		this.value = value;
	}

	public FTFilter or(FTFilter other) {
		ors.add(other);
		return this;
	}

	boolean matches(Map<String, Object> row) {
		if (value.matches(row.get(property))) {
			return true;
		}
		for (FTFilter other : ors) {
			if (other.matches(row)) {
				return true;
			}
		}
		return false;
	}
}
