package kd.bos.orm.datasync;

/**
 * The kind of change sent to data sync.
 */
public enum OperationType {
	/**
	 * DataSyncAgent sends the constant name, so renaming a constant changes the message.
	 */
	INSERT, UPDATE, DELETE
}
