package kd.bos.orm;

import static demo.DemoTypes.add;
import static demo.DemoTypes.addRef;
import static demo.DemoTypes.addRow;
import static demo.DemoTypes.newBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import demo.DemoTypes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.util.ConfigurationUtil;

/**
 * The query features that run by themselves when the input calls for them (LIKE hints, huge IN
 * lists, queries across databases, OR and not-equal across them, multi-select and multi-type
 * basedata; a query over two collections), on the demo types: bills on the default database, their materials on route
 * "qfjm", whose URL each test points at the default or the second database (both hold the same
 * materials).
 */
class QueryFeatureJobsTest {
	private static final String ROUTE = "qfjm", URL_KEY = "db.route.qfjm.url";
	/**
	 * Holds an underscore, a percent sign and a lower-case m to check LIKE escaping and case
	 * handling.
	 */
	private static final String[] NUMBERS = { "M_1", "MX2", "m%3", "M4" };
	private static final String DB1 = DataSourceFactory.getDBConfig(DemoTypes.ROUTE).getUrl();
	private static final List<Object> billIds = new ArrayList<>();
	private static DynamicObjectType material, bill;

	@BeforeAll
	static void data() throws Exception {
		RequestContext.set(new RequestContext("t", "a"));
		material = DemoTypes.material(ROUTE);
		bill = DemoTypes.bill(material);
		// a multi-select basedata "tags" (rows t_demo_bill_tags) and a multi-type basedata "item" typed by "itemtype"
		DynamicObjectType tags = new DynamicObjectType("tags");
		tags.setAlias("t_demo_bill_tags");
		add(tags, "pkid", Long.class, "fpkid").setPrimaryKey(true);
		addRef(tags, new DynamicComplexProperty("fbasedataid", material), "fbasedataid");
		bill.getProperties().add(new DynamicCollectionProperty("tags", tags));
		add(bill, "itemtype", String.class, "fitemtype");
		ItemClassProp item = new ItemClassProp("item", material);
		item.setTypePropName("itemtype");
		addRef(bill, item, "fitemid");

		DemoTypes.createTables(DemoTypes.ROUTE);
		DB.execute(DBRoute.of(DemoTypes.ROUTE), "ALTER TABLE t_demo_bill ADD fitemtype varchar(50), ADD fitemid bigint", null);
		DB.execute(DBRoute.of(DemoTypes.ROUTE), "DROP TABLE IF EXISTS t_demo_bill_tags", null);
		DB.execute(DBRoute.of(DemoTypes.ROUTE), "CREATE TABLE t_demo_bill_tags (fpkid bigint, fid bigint, fbasedataid bigint)", null);
		// The second database is filled first and the default one last; only the second needs its
		// tables made, since the default got them above.
		for (String url : new String[] { DemoTypes.secondDatabaseUrl(), DB1 }) {
			ConfigurationUtil.set(URL_KEY, url);
			if (!url.equals(DB1)) {
				DemoTypes.createTables(ROUTE);
			}
			for (int i = 1; i <= 4; i++) {
				// Both databases get materials 1 to 4 with the same numbers, so results from
				// either must agree.
				DB.execute(DBRoute.of(ROUTE), "INSERT INTO t_demo_material VALUES (?,?,?)", new Object[] { (long) i, NUMBERS[i - 1], "n" + i });
			}
		}
		// bill Bi: entries with materials 1..i+1, tags as below, item material i+1
		long[][] tagsOf = { {}, { 1 }, { 1, 2 }, { 2, 3 } };
		ORM orm = orm();
		List<DynamicObject> bills = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			DynamicObject b = newBill(orm, "B" + i);
			b.set("itemtype", "demo_material");
			b.set("item_id", i + 1L);
			for (int j = 0; j <= i; j++) {
				// Entry j of bill Bi has qty i*10+j and material j+1; for example, B2 has qty 20,
				// 21 and 22 with materials 1, 2 and 3.
				addRow(b, null, i * 10 + j).set("material_id", j + 1L);
			}
			for (long t : tagsOf[i]) {
				addRow(b, "tags").set("fbasedataid_id", t);
			}
			bills.add(b);
		}
		orm.save(bills);
		bills.forEach(b -> billIds.add(b.getPkValue()));
	}

	@AfterEach
	void resetConfiguration() {
		for (String key : new String[] { URL_KEY, "orm.opt.pg.ignorecase", "orm.opt.support.special.char", "orm.opt.on.cost", "orm.enable.crossdbor" }) {
			// Setting a key to null undoes what a test switched on, so tests do not affect each
			// other.
			ConfigurationUtil.set(key, null);
		}
	}

	@AfterAll
	static void drop() throws Exception {
		DB.execute(DBRoute.of(DemoTypes.ROUTE), "DROP TABLE IF EXISTS t_demo_bill_tags", null);
		DemoTypes.createTables(DemoTypes.ROUTE);
		ConfigurationUtil.set(URL_KEY, DemoTypes.secondDatabaseUrl());
		// Drops what the second database got in setup.
		DB.execute(DBRoute.of(ROUTE), "DROP TABLE IF EXISTS t_demo_material, t_demo_material_l, t_demo_bill, t_demo_billentry", null);
		ConfigurationUtil.set(URL_KEY, null);
	}

	private static ORM orm() {
		return DemoTypes.newOrm(material, bill);
	}

	/** The rows as "v1|v2|...", sorted. */
	private static List<String> rows(ORM orm, String entity, String fields, QFilter... filters) {
		List<String> ret = DemoTypes.rows(orm.queryDataSet("test", entity, fields, filters, null));
		// Natural String order puts upper case before lower: M4, MX2, M_1, m%3.
		Collections.sort(ret);
		return ret;
	}

	private static List<String> numbers(QFilter f) {
		return rows(orm(), "demo_material", "number", f);
	}

	private static List<String> billnos(QFilter f) {
		return rows(orm(), "demo_bill", "billno", f);
	}

	/** The bills' rows with the materials in the second database, checked against the same query in one database. */
	private static List<String> acrossDatabases(Supplier<ORM> orm, Supplier<QFilter> filter) {
		ConfigurationUtil.set(URL_KEY, DB1);
		List<String> oneDB = rows(orm.get(), "demo_bill", "billno,entryentity.qty,entryentity.material.number", filter.get());
		ConfigurationUtil.set(URL_KEY, DemoTypes.secondDatabaseUrl());
		assertEquals(oneDB, rows(orm.get(), "demo_bill", "billno,entryentity.qty,entryentity.material.number", filter.get()));
		return oneDB;
	}

	@Test
	void likeHintsAppendWildcardsAndEscapeTheValue() {
		// The hint escapes the underscore, so it matches only a literal underscore.
		assertEquals(Arrays.asList("M_1"), numbers(new QFilter("number", "like", "_", QFilterHint.CONTAINS)));
		assertEquals(Arrays.asList("M_1"), numbers(new QFilter("number", "like", "M_", QFilterHint.STARTWITH)));
		assertEquals(Arrays.asList("m%3"), numbers(new QFilter("number", "like", "%3", QFilterHint.ENDWITH)));
		assertEquals(Arrays.asList("M4", "MX2", "m%3"), numbers(new QFilter("number", "not like", "_", QFilterHint.NOT_CONTAINS)));
		// Without ignoring case only the lower-case m%3 contains "m".
		assertEquals(Arrays.asList("m%3"), numbers(new QFilter("number", "like", "m", QFilterHint.CONTAINS)));
		// a plain like keeps its wildcards unless special characters are switched on
		assertEquals(Arrays.asList("M4", "MX2", "M_1"), numbers(new QFilter("number", "like", "M_%")));
		ConfigurationUtil.set("orm.opt.support.special.char", "true");
		assertEquals(Arrays.asList("M_1"), numbers(new QFilter("number", "like", "M_%")));
		ConfigurationUtil.set("orm.opt.pg.ignorecase", "true");
		// Ignoring case, all four numbers contain m.
		assertEquals(Arrays.asList("M4", "MX2", "M_1", "m%3"), numbers(new QFilter("number", "like", "m", QFilterHint.CONTAINS)));
	}

	@Test
	void hugeInListsGoThroughATempTable() {
		// more keys than a statement may bind (65535 on PostgreSQL): only the temp table runs this
		List<Object> ids = new ArrayList<>(Arrays.asList(1L, 2L, 3L, 4L));
		// 70000 keys that match nothing, added after the four real ones.
		for (long i = 1; i <= 70000; i++) {
			ids.add(-i);
		}
		assertEquals(numbers(new QFilter("id", "in", ids.subList(0, 4))), numbers(new QFilter("id", "in", ids)));
		// the caller's filter is left as given for the next call
		QFilter[] huge = { new QFilter("id", "in", ids.subList(1, ids.size())) };
		assertEquals(3, orm().count("test", "demo_material", huge));
		assertEquals(3, rows(orm(), "demo_material", "number", huge).size());
		assertEquals(3, orm().query("demo_material", "number", huge).size());
		assertEquals(3, rows(orm(), "demo_material", "number", huge).size());
		// Only key 1 is outside the list.
		assertEquals(Arrays.asList("M_1"), numbers(new QFilter("id", "not in", ids.subList(1, ids.size()))));
		List<Object> keys = new ArrayList<>(billIds);
		keys.addAll(ids.subList(4, ids.size()));
		// Four bill keys among 70000 missing ones: all four bills come back, with 1+2+3+4 = 10
		// entries.
		Object[] read = new DataManagerImplement(bill).read(keys.toArray());
		assertEquals(4, read.length);
		int entries = 0;
		for (Object b : read) {
			entries += ((DynamicObjectCollection) ((DynamicObject) b).get("entryentity")).size();
		}
		assertEquals(10, entries);
	}

	@Test
	void queriesAcrossDatabasesAreJoinedInMemoryEitherWay() {
		for (boolean onCost : new boolean[] { false, true }) {
			ConfigurationUtil.set("orm.opt.on.cost", String.valueOf(onCost));
			Supplier<ORM> orm = () -> {
				ORM o = orm();
				// with a threshold of 1 every peeked result is "large": bills push down lazily, materials push up lazily
				o.optimization().setRoleOnCostThreshold(onCost ? 1 : 5000);
				o.optimization().setRootForcePushDownCostThreshold(onCost ? 1 : 5000);
				return o;
			};
			// B2 has 3 entries and B3 has 4, giving 7 rows.
			assertEquals(7, acrossDatabases(orm, () -> new QFilter("billno", ">=", "B2")).size());
			// MX2 is material 2 and m%3 is material 3; B0 has neither.
			assertEquals(Arrays.asList("B1|11|MX2", "B2|21|MX2", "B2|22|m%3", "B3|31|MX2", "B3|32|m%3"), acrossDatabases(orm, () -> new QFilter("entryentity.material.number", "in", new String[] { "MX2", "m%3" })));
			// one AND chain: each part is answered by the query of its own objects
			assertEquals(Arrays.asList("B3|31|MX2"), acrossDatabases(orm, () -> new QFilter("billno", "=", "B3").and("entryentity.material.number", "=", "MX2")));
		}
		ConfigurationUtil.set(URL_KEY, DemoTypes.secondDatabaseUrl());
		QFilter[] chain = { new QFilter("billno", "=", "B3").and("entryentity.material.number", "=", "MX2") };
		// The material part of the chain runs apart from the bills, so the bills' SQL names no
		// material table.
		assertFalse(orm().getQuerySql("demo_bill", "billno", chain, null, 0, -1).getSqlRequest().getSql().contains("t_demo_material"));
		// orders by a basedata key and a top count when the basedata is in the other database
		List<String> ordered = DemoTypes.rows(orm().queryDataSet("test", "demo_bill", "billno,entryentity.material.number", null, "entryentity.material.id desc,billno", 0, 3));
		// Material 4 is only in B3; material 3 is in B2 and B3, ordered by billno.
		assertEquals(Arrays.asList("B3|M4", "B2|m%3", "B3|m%3"), ordered);
		assertEquals(2, orm().count("test", "demo_bill", "billno,entryentity.material.number", null, null, 2));
	}

	@Test
	void orAndNotEqualAcrossDatabases() {
		// B0's single entry, plus B3's entry with material 4.
		assertEquals(Arrays.asList("B0|0|M_1", "B3|33|M4"),
				acrossDatabases(QueryFeatureJobsTest::orm, () -> new QFilter("billno", "=", "B0").or("entryentity.material.number", "=", "M4")));
		// on the basedata's key: the entry's own column answers it
		assertEquals(Arrays.asList("B0|0|M_1", "B2|22|m%3", "B3|32|m%3"),
				acrossDatabases(QueryFeatureJobsTest::orm, () -> new QFilter("billno", "=", "B0").or("entryentity.material.id", "=", 3L)));
		// Ten entries, less one entry with material 1 in each of the four bills, leaves 6.
		assertEquals(6, acrossDatabases(QueryFeatureJobsTest::orm, () -> new QFilter("entryentity.material.number", "!=", "M_1")).size());
		// with OR across databases switched off a not-equal filter, which has no OR, is still answered
		ConfigurationUtil.set("orm.enable.crossdbor", "false");
		assertEquals(6, acrossDatabases(QueryFeatureJobsTest::orm, () -> new QFilter("entryentity.material.number", "!=", "M_1")).size());
	}

	@Test
	void queryOneKeepsEveryFilterOfAnEntry() {
		ConfigurationUtil.set(URL_KEY, DB1);
		QFilter[] filters = { new QFilter("entryentity.qty", ">=", 31), new QFilter("entryentity.qty", "<=", 32) };
		// Both entry filters hold only for B3's entries with qty 31 and 32, and both must reach
		// the entry rows.
		DynamicObject one = orm().queryOne("demo_bill", "id,billno,entryentity.qty,tags.fbasedataid_id", filters);
		assertEquals(Arrays.asList("31", "32"), ((DynamicObjectCollection) one.get("entryentity")).stream().map(r -> DemoTypes.plain(r.get("qty"))).collect(Collectors.toList()));
	}

	@Test
	void multiSelectAndMultiTypeBasedataFilters() {
		ConfigurationUtil.set(URL_KEY, DB1);
		// a negation holds for a bill none of whose tags match; exists asks for any tag
		assertEquals(Arrays.asList("B0", "B3"), billnos(new QFilter("tags.fbasedataid.number", "!=", "M_1")));
		// B3 is left out by its tag m%3.
		assertEquals(Arrays.asList("B0"), billnos(new QFilter("tags.fbasedataid.number", "not in", new String[] { "M_1", "m%3" })));
		assertEquals(Arrays.asList("B1", "B2", "B3"), billnos(new QFilter("tags.fbasedataid.number", "exists", null)));
		assertEquals(Arrays.asList("B0"), billnos(new QFilter("tags.fbasedataid.number", "not exists", null)));
		// Not empty holds even for B0, which has no tags.
		assertEquals(Arrays.asList("B0", "B1", "B2", "B3"), billnos(new QFilter("tags.fbasedataid.number", "!=", new QEmptyValue())));
		// the item's type is given with the value
		assertEquals(Arrays.asList("B1"), billnos(new QFilter("item.number", "=", new MultiBaseDataFilterValue("demo_material", "item", "MX2"))));
		assertEquals(Arrays.asList("B0", "B2", "B3"),
				billnos(new QFilter("item.number", "!=", new MultiBaseDataFilterValue("demo_material", "item", "MX2"))));
		assertEquals(Arrays.asList("B1"), billnos(new QFilter("item.id", "in", new MultiBaseDataFilterValue("demo_material", "item", new long[] { 2 }))));
		// with the item's type in the other database the bills' query does not join its table
		ConfigurationUtil.set(URL_KEY, DemoTypes.secondDatabaseUrl());
		QFilter[] item = { new QFilter("item.number", "in", new MultiBaseDataFilterValue("demo_material", "item", Arrays.asList("MX2", "m%3"))) };
		assertFalse(orm().getQuerySql("demo_bill", "billno", item, null, 0, -1).getSqlRequest().getSql().contains("t_demo_material"));
		// Items 2 and 3 belong to B1 and B2.
		assertEquals(Arrays.asList("B1", "B2"), billnos(item[0]));
		// the tags are joined in memory and the rows made distinct under an order naming one column twice
		assertEquals(Arrays.asList("B3", "B2", "B1"), DemoTypes.rows(orm().queryDataSet("test", "demo_bill", "billno",
				new QFilter[] { new QFilter("tags.fbasedataid.number", "is not null", null) }, "billno desc, billno")));
	}
}
