package kd.bos.dataentity.entity;

/**
 * The primary keys one table held for an entity at load or last save; keys missing on the next
 * save are deleted. Opids, when set, holds each row's direct parent key.
 */
public class PkSnapshot {
	public String TableName;
	public Object[] Oids;
	public Object[] Opids;
	/**
	 * True by default, and there is no setter here, so a new snapshot counts as loaded.
	 */
	private boolean loaded = true;

	/** False when the table's rows were not loaded, so their absence means nothing. */
	public boolean isLoaded() {
		return loaded;
	}
}
