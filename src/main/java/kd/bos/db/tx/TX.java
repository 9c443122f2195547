package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Per-thread transactions. Each thread keeps one connection per database; outside a transaction
 * it runs in autocommit, and the outermost transaction runs on it too, so temp tables stay visible
 * to the thread's later statements. A transaction begun inside another (requiresNew) gets
 * connections of its own, closed when it ends.
 */
public final class TX {
	private static final Log log = LogFactory.getLog(TX.class);
	/**
	 * Keyed by URL and user, so routes on one database share a connection.
	 */
	private static final ThreadLocal<Map<DBConfig, DelegateConnection>> threadConnections = ThreadLocal.withInitial(HashMap::new);
	/**
	 * A stack; peek gives the innermost transaction.
	 */
	private static final ThreadLocal<Deque<Scope>> scopes = ThreadLocal.withInitial(ArrayDeque::new);

	private TX() {
	}

	/** One transaction: the connections it uses and what its handles decided. */
	static final class Scope {
		/**
		 * True when begun while another was running; such a scope opens and closes connections of
		 * its own.
		 */
		final boolean own;
		final Map<DBConfig, Connection> connections = new HashMap<>();
		final List<CommitListener> listeners = new ArrayList<>();
		boolean rollback;

		Scope(boolean own) {
			this.own = own;
		}
	}

	public static boolean inTX() {
		return !scopes.get().isEmpty();
	}

	/** Joins the thread's transaction, or begins one. */
	public static TXHandle required(String name) {
		Scope s = scopes.get().peek();
		// A joining handle does not end the transaction.
		return s != null ? new TXHandle(s, false) : requiresNew(name);
	}

	/** Begins a transaction; one that is running waits until this one ends. */
	public static TXHandle requiresNew(String name) {
		// own is false for the outermost, which runs on the thread's connections.
		Scope s = new Scope(inTX());
		scopes.get().push(s);
		return new TXHandle(s, true);
	}

	/** Runs the listener after the current transaction commits, or at once outside one. */
	public static void addCommitListener(CommitListener listener) {
		Scope s = scopes.get().peek();
		if (s == null) {
			// Runs synchronously, before this method returns.
			listener.onCommitted();
		} else {
			s.listeners.add(listener);
		}
	}

	/** The connection statements for the route run on now: the transaction's or the thread's. */
	public static Connection __getConnectionSkipWriteArchiveCheck(String routeKey, boolean flag) {
		DBConfig config = DataSourceFactory.getDBConfig(routeKey);
		Scope s = scopes.get().peek();
		try {
			if (s != null && s.own) {
				Connection c = s.connections.get(config);
				if (c == null) {
					c = new DelegateConnection(DataSourceFactory.open(config));
					c.setAutoCommit(false);
					s.connections.put(config, c);
				}
				return c;
			}
			DelegateConnection c = threadConnections.get().get(config);
			// A closed thread connection is replaced with a new one.
			if (c == null || c.isClosed()) {
				c = new DelegateConnection(DataSourceFactory.open(config));
				threadConnections.get().put(config, c);
			}
			// Autocommit goes off only on the first use in this scope; put returns the earlier
			// entry on later calls.
			if (s != null && s.connections.put(config, c) == null) {
				c.setAutoCommit(false);
			}
			return c;
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}

	static void end(Scope s) {
		// Removed first, so a failing commit cannot leave the scope on the stack.
		scopes.get().remove(s);
		SQLException failure = null;
		for (Connection c : s.connections.values()) {
			try {
				// After one commit fails the rest roll back; connections already committed stay
				// committed.
				if (s.rollback || failure != null) {
					c.rollback();
				} else {
					c.commit();
				}
			} catch (SQLException e) {
				failure = e;
			}
			try {
				if (s.own) {
					c.close();
				} else {
					// Thread connections go back to autocommit and stay open, keeping their temp
					// tables.
					c.setAutoCommit(true);
				}
			} catch (SQLException e) {
				log.warn("ending transaction: " + e.getMessage());
			}
		}
		// Throws the last commit or rollback failure only after every connection is handled;
		// listeners then do not run.
		if (failure != null) {
			throw new KDException(failure, BosErrorCode.sQL, failure.getMessage());
		}
		// Listeners run only after a commit, never after a rollback.
		if (!s.rollback) {
			s.listeners.forEach(CommitListener::onCommitted);
		}
	}
}
