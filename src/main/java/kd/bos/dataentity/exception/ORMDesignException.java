package kd.bos.dataentity.exception;

/**
 * The metadata and the database or the data do not fit together.
 */
public class ORMDesignException extends OrmException {
	private static final long serialVersionUID = 1L;

	public ORMDesignException(String code, String message) {
		super(code, message);
	}

	/**
	 * Use this overload to keep the underlying exception as the cause.
	 */
	public ORMDesignException(String code, String message, Throwable cause) {
		super(code, message, cause);
	}
}
