package kd.bos.db;

import java.sql.Types;

/**
 * A bind value for the database layer; without a type code the value is bound as it is.
 */
public class SqlParameter extends kd.bos.dataentity.SqlParameter {
	public SqlParameter(Object value) {
		// Types.OTHER is the code used when the caller gives none.
		super(Types.OTHER, value);
	}

	public SqlParameter(String name, int sqlType, Object value) {
		super(name, sqlType, value);
	}
}
