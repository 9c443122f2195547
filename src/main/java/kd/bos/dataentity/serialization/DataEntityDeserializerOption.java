package kd.bos.dataentity.serialization;

/**
 * Options of rebuilding an entity tree from its JSON map.
 */
public class DataEntityDeserializerOption {
	/**
	 * False by default: only property values are read, and any "$state" member is ignored.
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
