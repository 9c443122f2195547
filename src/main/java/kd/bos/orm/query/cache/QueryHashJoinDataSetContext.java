package kd.bos.orm.query.cache;

/**
 * Settings of a lazily queried hash join side: up to how many rows a query counts as small.
 */
public class QueryHashJoinDataSetContext {
	/**
	 * A query that peeks fewer rows than this is taken as complete.
	 */
	private final int roleOnCostThreshold;

	public QueryHashJoinDataSetContext(int roleOnCostThreshold) {
		this.roleOnCostThreshold = roleOnCostThreshold;
	}

	public int getRoleOnCostThreshold() {
		return roleOnCostThreshold;
	}
}
