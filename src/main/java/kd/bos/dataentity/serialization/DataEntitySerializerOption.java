package kd.bos.dataentity.serialization;

/**
 * Options of writing an entity tree as JSON.
 */
public class DataEntitySerializerOption {
	/**
	 * False by default: no "$state" member is written, so the loaded and dirty flags are lost.
	 */
	private boolean includeDataEntityState;

	public boolean isIncludeDataEntityState() {
		return includeDataEntityState;
	}

	/** Also the loaded flag, the dirty flags and the primary key snapshots. */
	public void setIncludeDataEntityState(boolean includeDataEntityState) {
		this.includeDataEntityState = includeDataEntityState;
	}
}
