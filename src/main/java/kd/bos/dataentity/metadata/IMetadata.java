package kd.bos.dataentity.metadata;

/**
 * A named piece of metadata; the alias is its database name.
 */
public interface IMetadata {
	String getName();

	/**
	 * Table and column names in DataEntityTypeMap come from this alias, not from the name.
	 */
	String getAlias();
}
