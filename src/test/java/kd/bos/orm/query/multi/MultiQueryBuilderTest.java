/*
 * Runs queries against two real databases, with the bill, entry and org tables on route mqb1 and
 * the material table on mqb2. It checks how ORMImpl splits a select into one SQL per object,
 * linked by INNER_ columns. It also checks that aggregates keep a single joined query, and that
 * filters and sorts on referenced data still hold once the results are merged. A final test checks
 * what QFilterJoinSQLTransFunction accepts.
 */
package kd.bos.orm.query.multi;

import static demo.DemoTypes.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import demo.DemoTypes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;

/** How a query is split into per-object SQL and put back together; the material lives in another database. */
class MultiQueryBuilderTest {
	private static final DBRoute R1 = DBRoute.of("mqb1"), R2 = DBRoute.of("mqb2");

	private static DynamicObjectType type(DynamicObjectType t, String alias, String route) {
		t.setAlias(alias);
		t.setDBRouteKey(route);
		return t;
	}

	/**
	 * Builds a reference whose alias is the foreign-key column in the owning table.
	 */
	private static DynamicComplexProperty ref(String name, DynamicObjectType t, String alias) {
		DynamicComplexProperty p = new DynamicComplexProperty(name, t);
		p.setAlias(alias);
		return p;
	}

	@BeforeAll
	static void data() {
		RequestContext.set(new RequestContext("t1", "a1"));
		ConfigurationUtil.set("db.route.mqb2.url", DemoTypes.secondDatabaseUrl());
		DynamicObjectType org = type(new DynamicObjectType("mqb_org"), "t_mqb_org", "mqb1");
		add(org, "id", Long.class, "fid").setPrimaryKey(true);
		add(org, "number", String.class, "fnumber");
		DynamicObjectType mat = type(new DynamicObjectType("mqb_mat"), "t_mqb_mat", "mqb2");
		add(mat, "id", Long.class, "fid").setPrimaryKey(true);
		add(mat, "number", String.class, "fnumber");
		DynamicObjectType bill = type(new DynamicObjectType("mqb_bill"), "t_mqb_bill", "mqb1");
		add(bill, "id", Long.class, "fid").setPrimaryKey(true);
		add(bill, "billno", String.class, "fbillno");
		bill.getProperties().add(ref("org", org, "forgid"));
		EntryType entry = (EntryType) type(new EntryType("entry"), "t_mqb_entry", "mqb1");
		add(entry, "id", Long.class, "fentryid").setPrimaryKey(true);
		add(entry, "qty", BigDecimal.class, "fqty");
		entry.getProperties().add(ref("material", mat, "fmaterialid"));
		bill.getProperties().add(new EntryProp("entry", entry));
		// Registering the types by name lets the ORM resolve them in every test.
		ORMConfiguration.registerDataEntityType("mqb_org", org);
		ORMConfiguration.registerDataEntityType("mqb_mat", mat);
		ORMConfiguration.registerDataEntityType("mqb_bill", bill);
		// drop() runs first so tables left over from a previous run do not make CREATE TABLE fail.
		drop();
		// Bill 3 has no org and no entries; bills 1 and 2 reference materials 100 and 101, which
		// exist only in mqb2.
		for (String sql : new String[] { "CREATE TABLE t_mqb_bill (fid bigint, fbillno varchar(20), forgid bigint)",
				"CREATE TABLE t_mqb_entry (fentryid bigint, fid bigint, fqty decimal(10,2), fmaterialid bigint)",
				"CREATE TABLE t_mqb_org (fid bigint, fnumber varchar(20))",
				"INSERT INTO t_mqb_bill VALUES (1,'B1',10),(2,'B2',11),(3,'B3',null)",
				"INSERT INTO t_mqb_entry VALUES (101,1,2,100),(102,1,3,101),(201,2,5,100)",
				"INSERT INTO t_mqb_org VALUES (10,'O10'),(11,'O11')" }) {
			DB.execute(R1, sql, null);
		}
		DB.execute(R2, "CREATE TABLE t_mqb_mat (fid bigint, fnumber varchar(20))", null);
		DB.execute(R2, "INSERT INTO t_mqb_mat VALUES (100,'M100'),(101,'M101')", null);
	}

	@AfterAll
	static void drop() {
		DB.execute(R1, "DROP TABLE IF EXISTS t_mqb_bill, t_mqb_entry, t_mqb_org", null);
		DB.execute(R2, "DROP TABLE IF EXISTS t_mqb_mat", null);
	}

	@Test
	void basedataGetsItsOwnQueryLinkedByInnerColumnsUnlessAggregated() {
		// org is in the same database but still gets its own query. The main query selects
		// INNER_org and the second query links back through it, while the entry is joined into the
		// main SQL.
		SingleQuery[] qs = new ORMImpl().$createMultiQuery("mqb_bill", "billno, entry.qty, org.number", null).getQueries();
		assertEquals("[mqb_bill, mqb_bill.org]", Arrays.toString(qs));
		assertTrue(Arrays.asList(qs[0].getSelectFieldAlias()).contains("INNER_org"));
		assertTrue(qs[0].getSql().contains("LEFT JOIN t_mqb_entry"), qs[0].getSql());
		assertEquals("INNER_org", qs[1].getParentFK());
		assertTrue(Arrays.asList(qs[1].getSelectFieldAlias()).contains("INNER_org"));
		// With aggregates, only one query is built and org is joined into it.
		qs = new ORMImpl().$createMultiQuery("mqb_bill", "count(1) c, max(org.number) n", null).getQueries();
		assertEquals(1, qs.length);
		assertTrue(qs[0].getSql().contains("JOIN t_mqb_org"), qs[0].getSql());
	}

	@Test
	void filtersAndOrdersOnBasedataAreAppliedInTheirOwnQuery() {
		ORM orm = ORM.create();
		// ordered by a property of the other database that is not selected
		QFilter[] withEntries = { new QFilter("entry.qty", ">", 0) };
		// The entries with qty > 0 are (B1, M100), (B1, M101) and (B2, M100). Sorting by material
		// number desc and then billno desc gives M101 B1 first, then M100 B2 and B1.
		assertEquals(Arrays.asList("B1", "B2", "B1"),
				DemoTypes.rows(orm.queryDataSet("t", "mqb_bill", "billno", withEntries, "entry.material.number desc, billno desc")));
		// a filter's ORs stay grouped when the query merged from two objects of one database ANDs their filters
		QFilter[] orAndOrg = { new QFilter("billno", "=", "B1").or(new QFilter("billno", "=", "B2")), new QFilter("org.number", "=", "O11") };
		// Only bill 2 has org O11; if the OR had been split, billno = B1 OR billno = B2 AND org
		// would also return B1.
		assertEquals(Arrays.asList("B2"), DemoTypes.rows(orm.queryDataSet("t", "mqb_bill", "billno", orAndOrg, null)));
	}

	@Test
	void joinSqlFiltersMustBeAndConnectedJoinClauses() {
		QFilterJoinSQLTransFunction f = new QFilterJoinSQLTransFunction();
		// A join clause comes back trimmed as its own SQL.
		QFilter ok = QFilter.joinSQL("mqb_bill", " inner join tmp_1 B on A.fid=B.fid ", null);
		assertEquals("inner join tmp_1 B on A.fid=B.fid", f.apply(ok).__getSelfDefinedQParameter().getSql());
		// A plain condition that is not a join clause fails, and so does an OR of two join
		// clauses.
		assertThrows(IllegalArgumentException.class, () -> f.apply(QFilter.joinSQL("mqb_bill", "A.fid = 1", null)));
		QFilter or = QFilter.joinSQL("mqb_bill", "inner join tmp_1 B on A.fid=B.fid", null);
		or.or(QFilter.joinSQL("mqb_bill", "inner join tmp_2 C on A.fid=C.fid", null));
		assertThrows(IllegalArgumentException.class, () -> f.apply(or));
	}
}
