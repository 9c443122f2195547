/*
 * Builds SQL text and its bind values together, in matching order, so the n-th marker gets the
 * n-th value. Fragments and whole builders add text and values in one call.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SQL text built piece by piece together with its bind values.
 */
public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String part, Object... values) {
		sql.append(part);
		// A null values array adds no parameters, only the text.
		if (values != null) {
			Collections.addAll(params, values);
		}
		return this;
	}

	/** Appends {@code field IN (?,...)} with one marker per value. */
	public SqlBuilder appendIn(String field, Object[] values) {
		sql.append(field).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(')');
		// Markers go in first, then the values are added through append with empty text. For
		// example, three values give "f IN (?,?,?)".
		return append("", values);
	}

	public SqlBuilder appendIn(String field, List<Object> values) {
		return appendIn(field, values.toArray());
	}

	public SqlBuilder appendSqlBuilder(SqlBuilder other) {
		sql.append(other.sql);
		params.addAll(other.params);
		return this;
	}

	public boolean isEmpty() {
		// Only the text is checked; values alone do not make it non-empty.
		return sql.length() == 0;
	}

	String getSql() {
		return sql.toString();
	}

	Object[] getParams() {
		return params.toArray();
	}

	@Override
	public String toString() {
		return sql + " " + params;
	}
}
