package kd.bos.dataentity.entity;

/**
 * Called once per property level of a walked entity tree.
 */
public interface DataEntityWalkerListner {
	/**
	 * Receives one call per level, with all entities of that level at once.
	 */
	void callback(DataEntityWalkerEventArgs e);
}
