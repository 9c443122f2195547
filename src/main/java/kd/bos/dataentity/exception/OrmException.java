package kd.bos.dataentity.exception;

/**
 * An error of the ORM engine, with the code of the place that raised it.
 */
public class OrmException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String code;

	public OrmException(String code, String message) {
		this(code, message, null);
	}

	public OrmException(String code, String message, Throwable cause) {
		// Unchecked, so callers need not declare it; the cause may be null.
		super(message, cause);
		this.code = code;
	}
}
