/*
 * Maps Java classes and JDBC type codes to data set column types. getDataType checks a class
 * against fixed groups of boxed and primitive types, and fromSqlType switches on java.sql.Types
 * codes. Both return UnknownType for anything they do not cover.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Maps Java classes and JDBC types to the data set types.
 */
public final class DataSetDataType {
	private DataSetDataType() {
	}

	public static DataType getDataType(Class<?> type) {
		// a multi-language text is read as the request language's string
		if (type == String.class || type == Character.class || type == char.class || type == ILocaleString.class) {
			return DataType.StringType;
		} else if (type == Integer.class || type == int.class || type == Short.class || type == short.class || type == Byte.class || type == byte.class) {
			return DataType.IntegerType;
		} else if (type == Long.class || type == long.class) {
			return DataType.LongType;
		} else if (type == BigDecimal.class) {
			return DataType.BigDecimalType;
		} else if (type == Boolean.class || type == boolean.class) {
			return DataType.BooleanType;
		} else if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
			return DataType.DoubleType;
		} else if (type != null && Timestamp.class.isAssignableFrom(type)) {
			return DataType.TimestampType;
		}
		// Other Date subclasses, java.sql.Date among them, give DateType. A null class matches no
		// branch and gives UnknownType.
		return type != null && Date.class.isAssignableFrom(type) ? DataType.DateType : DataType.UnknownType;
	}

	static DataType fromSqlType(int sqlType) {
		switch (sqlType) {
		// CLOB columns are read as plain strings, like the character types.
		case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.CLOB:
			return DataType.StringType;
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
			return DataType.IntegerType;
		case Types.BIGINT:
			return DataType.LongType;
		case Types.NUMERIC: case Types.DECIMAL:
			return DataType.BigDecimalType;
		case Types.BOOLEAN: case Types.BIT:
			return DataType.BooleanType;
		// FLOAT and REAL fold into DoubleType, so no single-precision type is kept.
		case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return DataType.DoubleType;
		case Types.DATE:
			return DataType.DateType;
		// TIMESTAMP_WITH_TIMEZONE gives the same type as TIMESTAMP.
		case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
			return DataType.TimestampType;
		default:
			return DataType.UnknownType;
		}
	}
}
