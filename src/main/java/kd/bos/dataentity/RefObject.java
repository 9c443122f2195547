package kd.bos.dataentity;

/**
 * An out parameter: the callee writes its result into argvalue.
 */
public class RefObject<T> {
	/**
	 * The field is public and mutable so that the callee can overwrite it directly.
	 */
	public T argvalue;

	public RefObject(T initial) {
		argvalue = initial;
	}
}
