package kd.bos.orm.query;

/**
 * A query names a property the entity does not have, or one without a database column.
 */
public class NoSuchPropertyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through query building without throws clauses.
	 */
	public NoSuchPropertyException(String message) {
		super(message);
	}
}
