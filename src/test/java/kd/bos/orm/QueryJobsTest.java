/*
 * Runs the query side of ORM against three saved materials and three bills, covering object
 * queries, data set queries with paging and distinct rows, counts and aggregates, and the
 * generated SQL and database split. saveData runs once and fills the tables, and the tests then
 * share the static orm and ids. context runs before each test and sets a fresh request context,
 * then rebuilds orm through register. This undoes the language change made in queryObjects and the
 * demo_far route that inspectQuery registers.
 */
package kd.bos.orm;

import static demo.DemoTypes.newBill;
import static demo.DemoTypes.newMaterial;
import static demo.DemoTypes.plain;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.DemoTypes;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.util.ConfigurationUtil;

/** The query jobs end to end through ORM.create() on the demo types and tables: types, objects, rows, counts and the SQL. */
class QueryJobsTest {
	/**
	 * Reaches from the bill header through its entry rows to each row's material, so the same list
	 * drives the joined queries below.
	 */
	private static final String FIELDS = "billno,entryentity.qty,entryentity.material.number,entryentity.material.name";
	/**
	 * Matches the entry rows of B001 (qty 10) and B003 (qty 1), the only rows that reference M001.
	 */
	private static final QFilter[] M001 = { new QFilter("entryentity.material.number", QCP.equals, "M001") };
	private static ORM orm;
	/**
	 * Keys of B001, B002 and B003 in save order; queryObjects indexes into them.
	 */
	private static Object[] ids;

	@BeforeAll
	static void saveData() throws Exception {
		// The context has to be in place before tables, types and the orm are built, because the
		// ORM calls below work inside the current request context.
		RequestContext.set(new RequestContext("t", "a"));
		DemoTypes.createTables(DemoTypes.ROUTE);
		register(DemoTypes.ROUTE);
		// The materials are saved first so that the bills built next can reference their keys.
		DynamicObject[] m = { newMaterial(orm, "M001", "螺栓", "Bolt"), newMaterial(orm, "M002", "螺母", "Nut"), newMaterial(orm, "M003", "垫圈", "Washer") };
		orm.save(m);
		// Each bill is a billno followed by material and qty pairs: B001 has M001 10 and M002 5,
		// B002 has M002 3, and B003 has M001 1 and M003 2. That gives five entry rows, with totals
		// of M001 11, M002 8 and M003 2, which the sums below rely on.
		DynamicObject[] bills = { newBill(orm, "B001", m[0], 10, m[1], 5), newBill(orm, "B002", m[1], 3), newBill(orm, "B003", m[0], 1, m[2], 2) };
		for (DynamicObject b : bills) {
			// Each bill carries an amount of 1, so sum(amount) over the three bills is 3.
			b.set("amount", BigDecimal.ONE);
		}
		ids = orm.save(bills).toArray();
	}

	@BeforeEach
	void context() {
		RequestContext.set(new RequestContext("t", "a"));
		register(DemoTypes.ROUTE);
	}

	/**
	 * Builds the material type on the given route and a bill type that references it, then
	 * replaces the shared orm with one that knows both types.
	 */
	private static void register(String materialRoute) {
		DynamicObjectType material = DemoTypes.material(materialRoute);
		orm = DemoTypes.newOrm(material, DemoTypes.bill(material));
	}

	/** "billno material-number material-name qty" per entry row, rows joined by ";". */
	private static String text(List<DynamicObject> bills) {
		List<String> rows = new ArrayList<>();
		for (DynamicObject bill : bills) {
			for (DynamicObject row : (DynamicObjectCollection) bill.get("entryentity")) {
				DynamicObject m = (DynamicObject) row.get("material");
				// When the row's material is not loaded, only billno and qty are written, as in
				// the "B001 10" result of getById.
				rows.add(bill.get("billno") + (m == null ? "" : " " + m.get("number") + " " + m.get("name")) + " " + plain(row.get("qty")));
			}
		}
		return String.join(";", rows);
	}

	/** The rows of the data set joined by ";". */
	private static String text(DataSet ds) {
		return String.join(";", DemoTypes.rows(ds));
	}

	private static String billnos(DynamicObjectCollection bills) {
		List<String> billnos = new ArrayList<>();
		bills.forEach(b -> billnos.add(b.getString("billno")));
		return String.join(",", billnos);
	}

	@Test
	void registerResolveAndCreate() {
		// The entry type is found by its dotted path, and its alias is the entry table's name.
		assertEquals("t_demo_billentry", orm.getDataEntityType("demo_bill.entryentity").getAlias());
		assertEquals("demo_material", orm.getDataEntityType("demo_bill.entryentity.material").getName());
		DynamicObject bill = orm.newDynamicObject("demo_bill");
		assertNull(bill.getPkValue());
		assertEquals(42L, orm.newDynamicObject("demo_bill", 42L).getPkValue());
		bill.set("billno", "X");
		// clearDirty both clears the dirty flag and marks the object as coming from the database,
		// as the two asserts check.
		orm.clearDirty(bill);
		assertFalse(bill.getDataEntityState().getDataEntityDirty());
		assertTrue(bill.getDataEntityState().getFromDatabase());
		// Types come from the properties: the Long key, the BigDecimal qty, and the localized name
		// read as a String.
		RowMeta meta = orm.createRowMeta("demo_bill", "id,entryentity.qty,entryentity.material.name");
		assertArrayEquals(new String[] { "id", "entryentity.qty", "entryentity.material.name" }, meta.getFieldNames());
		assertEquals(Arrays.asList(DataType.LongType, DataType.BigDecimalType, DataType.StringType),
				Arrays.asList(meta.getField(0).getDataType(), meta.getField(1).getDataType(), meta.getField(2).getDataType()));
	}

	@Test
	void queryObjects() {
		// The entry filter narrows the rows as well as the bills: B001's M002 row is left out. The
		// default language gives the Chinese name, and after switching to en_US the English name
		// appears.
		assertEquals("B001 M001 螺栓 10;B003 M001 螺栓 1", text(orm.query("demo_bill", FIELDS, M001, "billno")));
		RequestContext.get().setLang(Lang.en_US);
		assertEquals("B001 M001 Bolt 10;B003 M001 Bolt 1", text(orm.query("demo_bill", FIELDS, M001, "billno")));
		// qty > 4 keeps only B001's rows, qty 10 and 5; every row of B002 and B003 is 3 or less.
		assertEquals("B001 M001 Bolt 10;B001 M002 Nut 5", text(orm.query("select " + FIELDS + " from demo_bill where entryentity.qty > ? order by billno", new Object[] { 4 })));
		QFilter[] b2 = { new QFilter("billno", QCP.equals, "B002") };
		assertEquals(ids[1], orm.queryOne("demo_bill", "id,billno", b2).getPkValue());
		assertEquals("B002", orm.queryOne("select id,billno from demo_bill where billno = ?", new Object[] { "B002" }).get("billno"));
		assertEquals("B001 10;B001 5", text(Arrays.asList(orm.getById("demo_bill", ids[0]))));
		// The key 5L finds no bill and is dropped, and the bills come back in the order their keys
		// were given.
		assertEquals("B003,B001", billnos(orm.getByIds("demo_bill", Arrays.asList(ids[2], 5L, ids[0]))));
		// Only the rows matching M001 are loaded, ordered by billno descending; the material
		// itself is not filled in.
		assertEquals("B003 1;B001 10", text(orm.getByFilter("demo_bill", M001, "billno desc")));
		assertTrue(orm.exists("demo_bill", ids[0]) && orm.exists("demo_bill", M001));
		assertFalse(orm.exists("demo_bill", 5L));
	}

	@Test
	void queryRows() {
		// The top 2 bills by billno descending are B003 and B002.
		assertEquals("B003;B002", text(orm.queryDataSet("j9", "demo_bill", "billno", null, "billno desc", 2)));
		// Starting at 1 with a limit of 1 skips B001 and returns the second bill.
		assertEquals("B002", text(orm.queryDataSet("j9", "demo_bill", "billno", null, "billno", 1, 1)));
		QFilter[] anyQty = { new QFilter("entryentity.qty", QCP.large_than, 0) };
		// The entry filter yields five joined rows. Distinct reduces them to the three bills, and
		// starting at 1 leaves B002 and B003.
		assertEquals("B002;B003", text(orm.queryDataSet("j9", "demo_bill", "billno", anyQty, "billno", 1, 5, WithDistinctable.get())));
		// an order by a basedata key in an entry is an order by the entry's reference column
		assertEquals("B003|M003;B001|M002;B002|M002;B001|M001;B003|M001",
				text(orm.queryDataSet("j9", "demo_bill", "billno,entryentity.material.number", null, "entryentity.material.id desc,billno")));
		// The sums per material are M001 10+1=11, M002 5+3=8 and M003 2, and having > 4 drops
		// M003.
		assertEquals("M001|11;M002|8", text(orm.queryDataSet("j9", "select entryentity.material.number n, sum(entryentity.qty) q from demo_bill"
				+ " group by entryentity.material.number having sum(entryentity.qty) > 4 order by entryentity.material.number", null)));
		// The plain collection keeps the dotted field names as its property names.
		DynamicObjectCollection plain = orm.toPlainDynamicObjectCollection(orm.queryDataSet("j9", "demo_bill", "billno,entryentity.material.name", new QFilter[] { new QFilter("billno", QCP.equals, "B002") }));
		assertEquals("螺母", plain.get(0).get("entryentity.material.name"));
	}

	@Test
	void countAndAggregate() {
		QFilter[] anyQty = { new QFilter("entryentity.qty", QCP.large_than, 0) };
		// With no filter and no join, the count is the three bills.
		assertEquals(3, orm.count("j10", "demo_bill", null));
		// without a Distinctable the joined entry rows are counted, with one the bills
		assertEquals(5, orm.count("j10", "demo_bill", anyQty));
		// Counting distinct id turns the five joined rows back into three bills.
		assertEquals(3, orm.count("j10", "demo_bill", "id", anyQty, WithDistinctable.get()));
		// an entry filter written from the root still counts each bill once
		QFilter[] rootQty = { new QFilter("demo_bill.entryentity.qty", QCP.large_than, 0) };
		// sum(amount) is 3, one per bill, and not 5, which is what the joined entry rows would
		// give.
		assertEquals("3", plain(orm.aggregate("j10", "demo_bill", new String[] { "sum(amount)" }, rootQty)[0]));
		// With a limit of 2 the count is 2, although three bills match.
		assertEquals(2, orm.count("j10", "demo_bill", "id", anyQty, WithDistinctable.get(), 2));
		String[] funcs = { "sum(entryentity.qty)", "count(id)" };
		// On M001's rows, sum(qty) is 10+1=11 and count(id) is 2 bills.
		assertEquals("11 2", plain(orm.aggregate("j10", "demo_bill", funcs, M001)[0]) + " " + orm.aggregate("j10", "demo_bill", funcs, M001)[1]);
		// Grouped by billno, the results are B001 10+5=15, B002 3 and B003 1+2=3, each with a
		// count of 1.
		assertEquals("15|1|B001;3|1|B002;3|1|B003", text(orm.aggregate("j10", "demo_bill", funcs, null, new String[] { "billno" })));
	}

	@Test
	void aggregateInMemoryReadsAnAggregatedIdUnderItsAlias() {
		// This switch makes the aggregate run in memory instead of as SQL; the finally block
		// restores SQL so later tests are not affected.
		ConfigurationUtil.set("orm.aggregate.samedb.bysql", "false");
		try {
			Object[] result = orm.aggregate("j10", "demo_bill", new String[] { "sum(amount)", "count(id)" }, null);
			assertEquals("3 3", plain(result[0]) + " " + result[1]);
		} finally {
			ConfigurationUtil.set("orm.aggregate.samedb.bysql", "true");
		}
	}

	@Test
	void inspectQuery() {
		// The first child of the query plan is the material query. Its SQL joins the locale table
		// for zh_CN and passes M001 as a bound parameter.
		SqlRequest material = orm.getQuerySql("demo_bill", FIELDS, M001, "billno", 0, -1).getChildren().get(0).getSqlRequest();
		assertTrue(material.getSql().contains("t_demo_material_L B ON B.fid=C.fid AND B.FLocaleId='zh_CN'"), material.getSql());
		assertEquals("[M001]", Arrays.toString(material.getParams()));
		// With every table on one route, a single query joins three tables.
		assertTrue(orm.isQueryInSameDB("demo_bill", FIELDS, M001));
		assertEquals(3, orm.getMaxQueryJoinTableCount("demo_bill", FIELDS, M001, "billno"));
		// Moves the materials to a second database. Fields that touch the material then split the
		// query, while billno and qty alone still run in one database.
		ConfigurationUtil.set("db.route.demo_far.url", DemoTypes.secondDatabaseUrl());
		register("demo_far");
		assertFalse(orm.isQueryInSameDB("demo_bill", FIELDS, M001));
		assertTrue(orm.isQueryInSameDB("demo_bill", "billno,entryentity.qty", null));
		assertEquals(1, orm.getMaxQueryJoinTableCount("demo_bill", FIELDS, M001, "billno"));
	}
}
