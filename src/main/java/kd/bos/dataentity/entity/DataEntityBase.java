package kd.bos.dataentity.entity;

/**
 * Base of all entities: the state, and the initialisation mode in which set values are not dirty.
 */
public abstract class DataEntityBase implements ISupportInitialize {
	/**
	 * The state is created once per entity and given the owner, so it can ask for the property
	 * count.
	 */
	private final DataEntityState state = new DataEntityState(this);
	private boolean initializing;

	public DataEntityState getDataEntityState() {
		return state;
	}

	@Override
	public void beginInit() {
		initializing = true;
	}

	@Override
	public void endInit() {
		initializing = false;
	}

	public boolean isInitializing() {
		return initializing;
	}

	/**
	 * This is package-private and abstract, so only classes in this package can extend
	 * DataEntityBase; it sizes the dirty set.
	 */
	abstract int getPropertyCount();
}
