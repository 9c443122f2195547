package kd.bos.db.temptable.pk;

import java.sql.SQLException;

public final class PKTempTableUtil {
	private PKTempTableUtil() {
	}

	/** True when the cause is PostgreSQL refusing to write in a read-only transaction (SQLSTATE 25006). */
	public static boolean isReadOnlyException(RuntimeException e) {
		// Walks the cause chain, so a wrapped SQLException is still found.
		for (Throwable t = e; t != null; t = t.getCause()) {
			// A null SQLState gives false.
			if (t instanceof SQLException && "25006".equals(((SQLException) t).getSQLState())) {
				return true;
			}
		}
		return false;
	}
}
