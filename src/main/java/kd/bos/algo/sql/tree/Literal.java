package kd.bos.algo.sql.tree;

import kd.bos.algo.DataType;

/**
 * The type of a constant of an expression.
 */
public class Literal {
	private final DataType dataType;

	/**
	 * The type is fixed at construction, and the constant's value is not kept here.
	 */
	public Literal(DataType dataType) {
		this.dataType = dataType;
	}

	public DataType getDataType() {
		return dataType;
	}
}
