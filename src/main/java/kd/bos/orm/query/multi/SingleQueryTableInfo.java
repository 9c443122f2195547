/*
 * Records one table that a single query reads: either its FROM table, which has no join, or a
 * joined table whose entity type and object path come from the join's entity item. Instances come
 * only from the two factory methods, and a null join is what marks the FROM table.
 */
package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A table of one SingleQuery: its FROM table (joinTable null) or one of its joins.
 */
class SingleQueryTableInfo {
	final JoinTableInfo joinTable;
	final IDataEntityType entityType;
	private final String fullObjName;

	private SingleQueryTableInfo(JoinTableInfo joinTable, IDataEntityType entityType, String fullObjName) {
		this.joinTable = joinTable;
		this.entityType = entityType;
		this.fullObjName = fullObjName;
	}

	static SingleQueryTableInfo createSingleQueryTableInfoByFromTable(IDataEntityType entityType, String fullObjName) {
		return new SingleQueryTableInfo(null, entityType, fullObjName);
	}

	static SingleQueryTableInfo createSingleQueryTableInfoByJoinTable(JoinTableInfo join) {
		return new SingleQueryTableInfo(join, join.getEntityItem().entityType, join.getEntityItem().getFullObjectName());
	}

	boolean isFromTable() {
		return joinTable == null;
	}

	/**
	 * The FROM table's alias is its object path, while a joined table uses the alias that its join
	 * assigns.
	 */
	String getTableAlias() {
		return joinTable == null ? fullObjName : joinTable.getTableAlias();
	}

	String getFullObjectName() {
		return fullObjName;
	}
}
