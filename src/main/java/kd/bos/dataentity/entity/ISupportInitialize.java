package kd.bos.dataentity.entity;

/**
 * Values set between beginInit and endInit count as loaded, not as changes.
 */
public interface ISupportInitialize {
	/**
	 * Implementations shown keep a single flag, so nested calls are not counted and the first
	 * endInit ends initialisation.
	 */
	void beginInit();

	void endInit();
}
