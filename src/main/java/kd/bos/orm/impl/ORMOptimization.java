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

	public void setTurnOff(boolean turnOff) {
		this.turnOff = turnOff;
	}

	public boolean isJoinInSameDatabase() {
		return joinInSameDatabase;
	}

	public void setJoinInSameDatabase(boolean joinInSameDatabase) {
		this.joinInSameDatabase = joinInSameDatabase;
	}

	public boolean isReduceUnnessesaryJoin() {
		return reduceUnnessesaryJoin;
	}

	public void setReduceUnnessesaryJoin(boolean reduceUnnessesaryJoin) {
		this.reduceUnnessesaryJoin = reduceUnnessesaryJoin;
	}

	public boolean isForcePushEnabled() {
		return forcePushEnabled;
	}

	public void setForcePushEnabled(boolean forcePushEnabled) {
		this.forcePushEnabled = forcePushEnabled;
	}

	public boolean isForcePushToRoot() {
		return forcePushToRoot;
	}

	public void setForcePushToRoot(boolean forcePushToRoot) {
		this.forcePushToRoot = forcePushToRoot;
	}

	public boolean isRoleOnPK() {
		return roleOnPK;
	}

	public void setRoleOnPK(boolean roleOnPK) {
		this.roleOnPK = roleOnPK;
	}

	public boolean isRoleOnCost() {
		return roleOnCost;
	}

	public void setRoleOnCost(boolean roleOnCost) {
		this.roleOnCost = roleOnCost;
	}

	public int getRoleOnCostThreshold() {
		return roleOnCostThreshold;
	}

	public void setRoleOnCostThreshold(int roleOnCostThreshold) {
		this.roleOnCostThreshold = roleOnCostThreshold;
	}

	public int getRootForcePushDownCostThreshold() {
		return rootForcePushDownCostThreshold;
	}

	public void setRootForcePushDownCostThreshold(int rootForcePushDownCostThreshold) {
		this.rootForcePushDownCostThreshold = rootForcePushDownCostThreshold;
	}
}
