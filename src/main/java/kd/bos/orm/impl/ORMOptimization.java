/*
 * Holds the query-optimizer switches for one ORM. The defaults are: turnOff and both force-push
 * flags off; same-database joins, join reduction and both role checks on; both cost thresholds at
 * 5000. Only the two thresholds have setters, so every flag keeps its default for the life of the
 * object.
 */
package kd.bos.orm.impl;

/**
 * Per-ORM switches of the query optimizer.
 */
public class ORMOptimization {
	private boolean turnOff;
	private boolean joinInSameDatabase = true;
	private boolean reduceUnnessesaryJoin = true;
	private boolean forcePushEnabled;
	private boolean forcePushToRoot;
	private boolean roleOnPK = true;
	private boolean roleOnCost = true;
	private int roleOnCostThreshold = 5000;
	private int rootForcePushDownCostThreshold = 5000;

	public boolean isTurnOff() {
		return turnOff;
	}

	public boolean isJoinInSameDatabase() {
		return joinInSameDatabase;
	}

	public boolean isReduceUnnessesaryJoin() {
		return reduceUnnessesaryJoin;
	}

	public boolean isForcePushEnabled() {
		return forcePushEnabled;
	}

	public boolean isForcePushToRoot() {
		return forcePushToRoot;
	}

	public boolean isRoleOnPK() {
		return roleOnPK;
	}

	public boolean isRoleOnCost() {
		return roleOnCost;
	}

	public int getRoleOnCostThreshold() {
		return roleOnCostThreshold;
	}

	/**
	 * Any int is accepted, including zero or a negative value.
	 */
	public void setRoleOnCostThreshold(int roleOnCostThreshold) {
		this.roleOnCostThreshold = roleOnCostThreshold;
	}

	public int getRootForcePushDownCostThreshold() {
		return rootForcePushDownCostThreshold;
	}

	/**
	 * Any int is accepted; nothing here checks or clamps it.
	 */
	public void setRootForcePushDownCostThreshold(int rootForcePushDownCostThreshold) {
		this.rootForcePushDownCostThreshold = rootForcePushDownCostThreshold;
	}
}
