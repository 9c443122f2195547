/*
 * Describes one column of a data set: the name it came from, the alias it is shown and looked up
 * by, its DataType, and whether it may be null.
 */
package kd.bos.algo;

/**
 * A column of a {@link RowMeta}: name, alias (the name unless given), type and nullability.
 */
public class Field {
	private final String name;
	private final String alias;
	private final DataType dataType;
	private final boolean nullable;

	/**
	 * A field made without an alias uses its name for both and is nullable.
	 */
	public Field(String name, DataType dataType) {
		this(name, name, dataType, true);
	}

	public Field(String name, DataType dataType, boolean nullable) {
		this(name, name, dataType, nullable);
	}

	public Field(String name, String alias, DataType dataType, boolean nullable) {
		this.name = name;
		this.alias = alias;
		this.dataType = dataType;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public DataType getDataType() {
		return dataType;
	}

	public boolean isNullable() {
		return nullable;
	}

	@Override
	public String toString() {
		return alias + ':' + dataType;
	}
}
