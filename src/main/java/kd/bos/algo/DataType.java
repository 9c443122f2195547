/*
 * Defines the field types of the data set engine, each a name paired with a Java class, and the
 * conversion of loose values into that class, which Row.getInteger and getLong use to read typed
 * values.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The type of a field; the constants are singletons compared with {@code ==}.
 */
public abstract class DataType {
	/**
	 * UnknownType and NullType map to Object, so convert passes every value through unchanged for
	 * them.
	 */
	public static final DataType UnknownType = new DataType("Unknown", Object.class) {
	};
	public static final DataType NullType = new DataType("Null", Object.class) {
	};
	public static final DataType StringType = new DataType("String", String.class) {
	};
	public static final DataType IntegerType = new DataType("Integer", Integer.class) {
	};
	public static final DataType LongType = new DataType("Long", Long.class) {
	};
	public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class) {
	};
	public static final DataType BooleanType = new DataType("Boolean", Boolean.class) {
	};
	public static final DataType DateType = new kd.bos.algo.datatype.DateType();
	public static final DataType TimestampType = new DataType("Timestamp", Timestamp.class) {
	};
	public static final DataType DoubleType = new DataType("Double", Double.class) {
	};

	private final String name;
	private final Class<?> javaType;

	protected DataType(String name, Class<?> javaType) {
		this.name = name;
		this.javaType = javaType;
	}

	public Class<?> getJavaType() {
		return javaType;
	}

	/**
	 * The value as this type's Java class where it converts plainly (numbers, numeric text,
	 * booleans from 1/0 or true/false, dates to timestamps); anything else is returned as it is.
	 */
	public Object convert(Object v) {
		// Null, an Object-typed field, and a value already of the target class all return as they
		// are.
		if (v == null || javaType == Object.class || javaType.isInstance(v)) {
			return v;
		}
		if (javaType == String.class) {
			return v.toString();
		}
		if (javaType == Boolean.class) {
			String s = v.toString().trim();
			// Numbers are true when nonzero, so 0.5 gives true; text is true only for "1" or
			// "true" in any case, so "yes" and "2" give false.
			return v instanceof Number ? ((Number) v).doubleValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
		}
		if (javaType == Timestamp.class) {
			return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
		}
		// Only numbers and text go on to numeric conversion; other values, and any value when the
		// target is Date, come back unchanged.
		if (!(v instanceof Number || v instanceof String) || javaType == Date.class) {
			return v;
		}
		try {
			// Text is trimmed and parsed as a decimal, so " 42 " becomes 42; intValue and
			// longValue drop any fraction ("3.7" gives 3) and keep only the low-order bits when
			// the value is too large.
			BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
			if (javaType == Integer.class) {
				return d.intValue();
			}
			if (javaType == Long.class) {
				return d.longValue();
			}
			return javaType == Double.class ? (Object) d.doubleValue() : d;
		} catch (NumberFormatException e) {
			// Text that is not a number, such as "abc", is returned unchanged instead of failing.
			return v;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
