package kd.bos.orm.query;

import java.io.Serializable;

/**
 * Filter value meaning "empty": with = it matches null, '' and a single blank; with != or <> the
 * opposite.
 */
public class QEmptyValue implements Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		// For display only. Compiling builds a COALESCE(TRIM(...)) compare and binds no parameter
		// for this value.
		return "''";
	}
}
