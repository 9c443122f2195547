package kd.bos.db;

import java.sql.ResultSet;

/**
 * Reads an open result set; the statement is closed after it returns.
 */
@FunctionalInterface
public interface ResultSetHandler<T> {
	/**
	 * Must not keep rs beyond this call, since the statement is closed once it returns.
	 */
	T handle(ResultSet rs) throws Exception;
}
