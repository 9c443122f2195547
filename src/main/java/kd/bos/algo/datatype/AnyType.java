package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * A field that may hold values of any type.
 */
public class AnyType extends DataType {
	public static final AnyType instance = new AnyType();

	/**
	 * The constructor is private, so the shared instance is the only AnyType.
	 */
	private AnyType() {
		super("Any", Object.class);
	}
}
