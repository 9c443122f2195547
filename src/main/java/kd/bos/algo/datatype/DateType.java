package kd.bos.algo.datatype;

import java.util.Date;

import kd.bos.algo.DataType;

/**
 * The class of {@link DataType#DateType}.
 */
public class DateType extends DataType {
	/**
	 * The constructor is public, so unlike AnyType there can be several instances.
	 */
	public DateType() {
		super("Date", Date.class);
	}
}
