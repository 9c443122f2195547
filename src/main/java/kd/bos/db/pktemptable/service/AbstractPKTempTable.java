package kd.bos.db.pktemptable.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * A session temp table with one column {@code fid}, made on the connection the route's statements
 * run on now, so the thread's later statements see it. Closing drops it; tables left open are
 * dropped oldest first once a connection holds more than {@code db.temptable.max} (64), and all
 * vanish with their connection.
 */
public abstract class AbstractPKTempTable implements PKTempTable {
	private static final Log log = LogFactory.getLog(AbstractPKTempTable.class);
	/**
	 * Shared by all instances, so names tmp_pk1, tmp_pk2 and so on never repeat in this JVM.
	 */
	private static final AtomicLong sequence = new AtomicLong();
	/**
	 * Weak keys let the entry of a discarded connection go with it; synchronized because all
	 * threads share the map.
	 */
	private static final Map<Connection, Deque<String>> openTables = Collections.synchronizedMap(new WeakHashMap<>());
	private final Connection con;
	private final String name = "tmp_pk" + sequence.incrementAndGet();
	private final boolean numeric;
	private boolean closed;

	protected AbstractPKTempTable(DBRoute route, String columnType) {
		// The connection is fixed here; within a requiresNew transaction the table lives on its
		// connection and vanishes when that closes.
		this.con = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false);
		// Only "bigint" is numeric; every other type takes strings.
		this.numeric = "bigint".equals(columnType);
		Deque<String> open = openTables.computeIfAbsent(con, k -> new ArrayDeque<>());
		// Drops the oldest before creating, so with 64 at most 64 tables stay open, the new one
		// included.
		while (open.size() >= ConfigurationUtil.getInteger("db.temptable.max", 64)) {
			drop(open.poll());
		}
		// Name and type are joined into the text because DDL takes no bind values.
		execute("CREATE TEMP TABLE " + name + " (fid " + columnType + ")", null);
		// Recorded only after the create succeeded.
		open.add(name);
	}

	private void execute(String sql, Object param) {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			if (param != null) {
				ps.setObject(1, param);
			}
			ps.execute();
		} catch (SQLException e) {
			// Adds the SQL text to the message.
			throw new KDException(e, BosErrorCode.sQL, e.getMessage() + "; SQL: " + sql);
		}
	}

	private void drop(String table) {
		try {
			// A closed connection has already taken its temp tables with it.
			if (!con.isClosed()) {
				execute("DROP TABLE IF EXISTS " + table, null);
			}
		} catch (Exception e) {
			log.warn("dropping temp table " + table + ": " + e.getMessage());
		}
	}

	public void insert(Collection<?> values) {
		// Numbers become long; others are parsed from trimmed text, " 42 " giving 42, and
		// non-numbers throw NumberFormatException. For strings, a null value becomes the text
		// "null".
		Object array = numeric
				? values.stream().map(v -> v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim())).toArray(Long[]::new)
				: values.stream().map(String::valueOf).toArray(String[]::new);
		// All values go in one array parameter that unnest turns into rows, so one statement
		// serves any count.
		execute("INSERT INTO " + name + " (fid) SELECT unnest(?)", array);
	}

	public String getName() {
		return name;
	}

	/** Tables are never shared, so rows carry no version. */
	public boolean isReuseInTx() {
		return false;
	}

	public String getVersionFieldName() {
		return "fversion";
	}

	public long getVersion() {
		// Always 0, matching isReuseInTx.
		return 0;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			// Untracked first, so eviction never drops it a second time.
			Deque<String> open = openTables.get(con);
			if (open != null) {
				open.remove(name);
			}
			drop(name);
		}
	}
}
