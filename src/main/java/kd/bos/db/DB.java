package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * Runs SQL on the database of a route: inside the thread's transaction on its connection, else on
 * the thread's own autocommit connection to that database. Query results are read into memory.
 */
public final class DB {
	/**
	 * One sequence serves every table, so ids are unique across tables.
	 */
	private static final String ID_SEQUENCE = "kd_orm_id_seq";
	/**
	 * Set after the first successful CREATE. Threads racing before that only repeat a CREATE ...
	 * IF NOT EXISTS.
	 */
	private static volatile boolean idSequenceReady;

	private DB() {
	}

	private interface Work<T> {
		T run(PreparedStatement ps) throws Exception;
	}

	private static <T> T run(DBRoute route, String sql, Work<T> work) {
		// Statements are prepared in PostgreSQL form, and errors report that form of the SQL.
		String pgSql = SqlDialect.toPostgres(sql);
		// A null route uses the default database. Only the statement is closed here; the
		// connection belongs to the thread or its transaction.
		Connection con = TX.__getConnectionSkipWriteArchiveCheck(route == null ? null : route.getRouteKey(), false);
		try (PreparedStatement ps = con.prepareStatement(pgSql)) {
			return work.run(ps);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage() + "; SQL: " + pgSql);
		}
	}

	/**
	 * Binds SqlParameters with their declared java.sql type (none for OTHER or NULL; national
	 * character types as their plain ones, which the driver knows), other values as they are.
	 */
	private static void bind(PreparedStatement ps, Object[] params) throws Exception {
		for (int i = 0; params != null && i < params.length; i++) {
			Object v = params[i];
			int type = Types.OTHER;
			if (v instanceof kd.bos.dataentity.SqlParameter) {
				type = ((kd.bos.dataentity.SqlParameter) v).getDbType();
				v = ((kd.bos.dataentity.SqlParameter) v).getValue();
				// For example, NVARCHAR, LONGNVARCHAR, NCLOB and CLOB bind as VARCHAR, NCHAR as
				// CHAR, and NULL as untyped.
				type = type == Types.NCHAR ? Types.CHAR : type == Types.NULL ? Types.OTHER
						: type == Types.NVARCHAR || type == Types.LONGNVARCHAR || type == Types.NCLOB || type == Types.CLOB ? Types.VARCHAR : type;
			}
			// Only the exact java.util.Date class is converted; Timestamp and java.sql.Date are
			// bound as they are.
			if (v != null && v.getClass() == java.util.Date.class) {
				v = new Timestamp(((java.util.Date) v).getTime());
			}
			if (v == null) {
				// An untyped null is bound as Types.NULL.
				ps.setNull(i + 1, type == Types.OTHER ? Types.NULL : type);
			} else if (type == Types.OTHER) {
				ps.setObject(i + 1, v);
			} else {
				ps.setObject(i + 1, v, type);
			}
		}
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return run(route, sql, ps -> {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		});
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSql(), sql.getParams(), handler);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, rs -> toDataSet(algoKey, rs, null, null, 0));
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
	}

	/**
	 * Reads a result set into a data set, the first {@code peek} rows into {@code peeked} instead.
	 * Columns take the meta's fields by position (UnknownType resolved from the JDBC metadata,
	 * trans functions applied); other columns are named by their labels.
	 */
	static DataSet toDataSet(String name, ResultSet rs, QueryMeta qm, List<Object[]> peeked, int peek) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		// With no meta, every column is named by its label.
		Field[] given = qm == null ? new Field[0] : qm.getRowMeta().getFields();
		Field[] fields = new Field[md.getColumnCount()];
		List<Function<Object, Object>> trans = new ArrayList<>();
		for (int i = 0; i < fields.length; i++) {
			DataType type = DataSetDataType.fromSqlType(md.getColumnType(i + 1));
			// A column counts as nullable unless the driver reports columnNoNulls, so "unknown" is
			// nullable.
			Field f = i < given.length ? given[i] : new Field(md.getColumnLabel(i + 1), type, md.isNullable(i + 1) != ResultSetMetaData.columnNoNulls);
			fields[i] = f.getDataType() == DataType.UnknownType ? new Field(f.getName(), f.getAlias(), type, f.isNullable()) : f;
			// qm is non-null whenever given has entries. Given fields beyond the column count are
			// ignored.
			trans.add(i < given.length ? qm.getTransFunction(f) : null);
		}
		List<Object[]> rows = new ArrayList<>();
		while (rs.next()) {
			Object[] row = new Object[fields.length];
			for (int i = 0; i < row.length; i++) {
				Object v = rs.getObject(i + 1);
				row[i] = fields[i].getDataType().convert(trans.get(i) == null ? v : trans.get(i).apply(v));
			}
			(peeked != null && peeked.size() < peek ? peeked : rows).add(row);
		}
		return Algo.create(name).createDataSet(rows, new RowMeta(fields));
	}

	public static <T> T queryAlone(Callable<T> callable) {
		// Outside a transaction the callable just runs, with checked exceptions made unchecked.
		if (!TX.inTX()) {
			return call(callable);
		}
		// Inside one, it runs in a new transaction, so a failure rolls back only that work and not
		// the caller's.
		try (TXHandle h = TX.requiresNew("queryAlone")) {
			try {
				return callable.call();
			} catch (Exception e) {
				h.markRollback();
				throw ExceptionUtil.asRuntimeException(e);
			}
		}
	}

	private static <T> T call(Callable<T> callable) {
		try {
			return callable.call();
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}

	/** Runs one statement; gives the update count. */
	public static int execute(DBRoute route, String sql, Object[] params) {
		return run(route, sql, ps -> {
			bind(ps, params);
			ps.execute();
			// getUpdateCount gives -1 when a result set was produced; that is reported as 0.
			return Math.max(ps.getUpdateCount(), 0);
		});
	}

	/** Runs the statement once per parameter row in one batch. */
	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		// An empty batch never touches the database.
		if (paramsList == null || paramsList.isEmpty()) {
			return new int[0];
		}
		return run(route, sql, ps -> {
			for (Object[] params : paramsList) {
				bind(ps, params);
				ps.addBatch();
			}
			return ps.executeBatch();
		});
	}

	public static DBType getDBType(DBRoute route) {
		// Every route is PostgreSQL.
		return DBType.PostgreSQL;
	}

	/** Sharding is off: no table is sharded. */
	public static boolean isSharded(String tableName) {
		return false;
	}

	public static boolean isXDBEnable() {
		return false;
	}

	/** Without sharding there is no table-manager context to set up; the body just runs. */
	public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute route, boolean flag, Callable<T> body) throws Exception {
		return body.call();
	}

	/** Ids from one sequence of the default database: unique over all tables, never 0. */
	public static long[] genLongIds(String tableName, int count) {
		if (count <= 0) {
			return new long[0];
		}
		if (!idSequenceReady) {
			// Created on a separate connection to the default database, so the sequence stays even
			// if the caller's transaction rolls back.
			try (Connection con = DataSourceFactory.open(DataSourceFactory.getDBConfig(null)); Statement st = con.createStatement()) {
				// The first id handed out is 100000000.
				st.execute("CREATE SEQUENCE IF NOT EXISTS " + ID_SEQUENCE + " START WITH 100000000");
				idSequenceReady = true;
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.sQL, e.getMessage());
			}
		}
		// One nextval row per requested id, with count bound as a parameter. The ids are not
		// necessarily consecutive.
		return query(null, "SELECT nextval('" + ID_SEQUENCE + "') FROM generate_series(1, ?)", new Object[] { count }, rs -> {
			long[] ids = new long[count];
			for (int i = 0; rs.next(); i++) {
				ids[i] = rs.getLong(1);
			}
			return ids;
		});
	}

	public static long genLongId(String tableName) {
		return genLongIds(tableName, 1)[0];
	}

	public static String[] genStringIds(String tableName, int count) {
		long[] ids = genLongIds(tableName, count);
		String[] r = new String[count];
		for (int i = 0; i < count; i++) {
			// Ids are written in decimal, for example 100000000 as "100000000".
			r[i] = Long.toString(ids[i]);
		}
		return r;
	}

	public static String genStringId(String tableName) {
		return genStringIds(tableName, 1)[0];
	}
}
