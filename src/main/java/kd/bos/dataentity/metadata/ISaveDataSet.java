package kd.bos.dataentity.metadata;

/**
 * The tables one save writes, root table first.
 */
public interface ISaveDataSet {
	/**
	 * The root table comes first; SaveDataTableCollection can also look a table up by name,
	 * ignoring case.
	 */
	SaveDataTableCollection getTables();
}
