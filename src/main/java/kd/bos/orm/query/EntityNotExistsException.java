package kd.bos.orm.query;

/**
 * No entity type is registered under the requested name.
 */
public class EntityNotExistsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked; ORMConfiguration.innerGetDataEntityType throws it for an unknown root name.
	 */
	public EntityNotExistsException(String message) {
		super(message);
	}
}
