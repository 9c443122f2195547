package kd.bos.dataentity.exception;

/**
 * An argument passed to the ORM engine is invalid.
 */
public class ORMArgInvalidException extends OrmException {
	private static final long serialVersionUID = 1L;

	public ORMArgInvalidException(String code, String message) {
		// code names the raising class, as DynamicObject does when a property is missing.
		super(code, message);
	}
}
