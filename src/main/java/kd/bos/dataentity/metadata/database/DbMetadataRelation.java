package kd.bos.dataentity.metadata.database;

/**
 * A child table's link to its parent: the parent key column in the child table.
 */
public class DbMetadataRelation {
	private final DbMetadataTable parentTable;
	private final DbMetadataColumn childColumn;

	/**
	 * DataEntityTypeMap creates the relation right after adding the child column, and
	 * setParentRelation then lists the child under its parent.
	 */
	DbMetadataRelation(DbMetadataTable parentTable, DbMetadataColumn childColumn) {
		this.parentTable = parentTable;
		this.childColumn = childColumn;
	}

	public DbMetadataTable getParentTable() {
		return parentTable;
	}

	/**
	 * This column holds the primary key value of the parent row.
	 */
	public DbMetadataColumn getChildColumn() {
		return childColumn;
	}
}
