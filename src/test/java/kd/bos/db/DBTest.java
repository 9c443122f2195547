/*
 * Runs SQL through the DB layer on route test against a scratch table t_dbtest holding ids 1 to 5,
 * created before and dropped after all tests. One test checks that TOP becomes a limit and offset
 * of the query it belongs to, even inside a subquery. Another checks that a rollback mark from a
 * joined inner transaction undoes the outer one without calling commit listeners, while a new
 * transaction commits and calls them. The last checks that a temp table of keys can be joined
 * until it is released.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

class DBTest {
	private static final DBRoute route = DBRoute.of("test");

	@BeforeAll
	static void createTable() {
		DB.execute(route, "DROP TABLE IF EXISTS t_dbtest", null);
		DB.execute(route, "CREATE TABLE t_dbtest (fid bigint, fname varchar(20))", null);
		List<Object[]> rows = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			// The id is bound as a typed SqlParameter and the name as a plain value, so both forms
			// are covered.
			rows.add(new Object[] { new SqlParameter("fid", Types.BIGINT, i), "n" + i });
		}
		DB.executeBatch(route, "/*ORM*/ INSERT INTO t_dbtest (fid, fname) VALUES (?, ?)", rows);
	}

	@AfterAll
	static void dropTable() {
		DB.execute(route, "DROP TABLE t_dbtest", null);
	}

	private static List<Long> ids(String sql, Object... params) {
		List<Long> ids = new ArrayList<>();
		try (DataSet ds = DB.queryDataSet("test", route, sql, params)) {
			for (Row row : ds) {
				ids.add(row.getLong("FID"));
			}
		}
		return ids;
	}

	@Test
	void topBecomesLimitAndOffsetOfItsOwnQuery() {
		// TOP 2 over ordered ids gives the first two, even with a CRLF before ORDER BY.
		assertEquals(Arrays.asList(1L, 2L), ids("/*ORM*/ SELECT TOP 2 fid FROM t_dbtest\r\nORDER BY fid"));
		// TOP 2,3 takes two rows after skipping three, giving 4 and 5; the hint comment and
		// DISTINCT before it don't stop the rewrite.
		assertEquals(Arrays.asList(4L, 5L), ids("/*ORM*/ SELECT /*+ hint */ DISTINCT TOP 2,3 fid FROM t_dbtest ORDER BY fid"));
		// Lowercase top with a bound parameter: only fname n3 matches, so the id is 3.
		assertEquals(Arrays.asList(3L), ids("select top 1 fid from t_dbtest where fname = ?", new kd.bos.dataentity.SqlParameter(Types.VARCHAR, "n3")));
		// The TOP limits only its subquery: the two largest ids, 5 and 4, sum to 9.
		try (DataSet ds = DB.queryDataSet("test", route, "select sum(fid) s from (SELECT TOP 2 fid FROM t_dbtest\r\nORDER BY fid DESC) C", null)) {
			assertEquals(9, ds.next().getInteger(0));
		}
	}

	@Test
	void rollbackUndoesAndOnlyCommitTellsListeners() {
		AtomicInteger committed = new AtomicInteger();
		try (TXHandle h = TX.required("test")) {
			DB.execute(route, "INSERT INTO t_dbtest (fid) VALUES (?)", new Object[] { 100L });
			TX.addCommitListener(committed::incrementAndGet);
			// The inner handle joins the outer transaction, so its rollback mark rolls the whole
			// transaction back at close, insert of 100 included.
			try (TXHandle joined = TX.required("inner")) {
				joined.markRollback();
			}
		}
		assertEquals(Arrays.asList(), ids("SELECT fid FROM t_dbtest WHERE fid = 100"));
		assertEquals(0, committed.get());
		// requiresNew runs a transaction of its own, which commits at close, keeping row 101 and
		// calling the listener once.
		try (TXHandle h = TX.requiresNew("test")) {
			DB.execute(route, "INSERT INTO t_dbtest (fid) VALUES (?)", new Object[] { 101L });
			TX.addCommitListener(committed::incrementAndGet);
		}
		assertEquals(Arrays.asList(101L), ids("SELECT fid FROM t_dbtest WHERE fid = 101"));
		assertEquals(1, committed.get());
		// Removes row 101 so the other tests see only ids 1 to 5.
		DB.execute(route, "DELETE FROM t_dbtest WHERE fid = 101", null);
	}

	@Test
	void tempTableIsSeenByTheThreadsNextStatementUntilReleased() {
		PKTempTable table = PKTempTable.createPKLong(route);
		// Keys mix Long and Integer values; 4000 has no row in t_dbtest, so the join yields only 2
		// and 4.
		table.insert(Arrays.asList(2L, 4, 4000L));
		String sql = "SELECT A.fid FROM t_dbtest A INNER JOIN " + table.getTable() + " X ON X.FID = A.fid ORDER BY A.fid";
		assertEquals(Arrays.asList(2L, 4L), ids(sql));
		table.release();
		// Once released, the temp table is gone, so the same query throws.
		assertThrows(RuntimeException.class, () -> ids(sql));
	}
}
