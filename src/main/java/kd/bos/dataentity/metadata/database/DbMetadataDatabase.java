package kd.bos.dataentity.metadata.database;

/**
 * All tables of an entity type, root first and each parent before its children.
 */
public class DbMetadataDatabase {
	private final String name;
	private final DbMetadataTableCollection tables = new DbMetadataTableCollection();

	/**
	 * Only code in this package creates a database, through DataEntityTypeMap.Build.
	 */
	DbMetadataDatabase(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DbMetadataTableCollection getTables() {
		return tables;
	}

	@Override
	public String toString() {
		return name + tables;
	}
}
