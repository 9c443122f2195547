/*
 * Covers ORM jobs that call outside services: full-text filters through QMatches, columns kept by
 * the privacy centre, save events, data sync messages, and the form temp table that resequences
 * entry rows. setUp(route) recreates the tables on the main route and on the material route, then
 * rebuilds the types and the orm. context calls setUp with the main route, and the privacy test
 * calls it again with demo2. switchOff clears every configuration key the tests set and resets the
 * data sync and privacy centre state. It also drains the queued events, so each test sees only its
 * own.
 */
package kd.bos.orm;

import static demo.DemoTypes.newBill;
import static demo.DemoTypes.newMaterial;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.DemoTypes;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.dts.DtsService;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.lang.Lang;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.privacy.PrivacyDataSetIter;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.ConfigurationUtil;

/** The jobs that reach outside services (full text, privacy centre, events and data sync) and the form temp table. */
class ServiceJobsTest {
	private static final DBRoute ROUTE = DBRoute.of(DemoTypes.ROUTE);
	private ORM orm;
	private DynamicObjectType materialType, billType;

	private void setUp(String materialRoute) throws Exception {
		DemoTypes.createTables(DemoTypes.ROUTE);
		DemoTypes.createTables(materialRoute);
		materialType = DemoTypes.material(materialRoute);
		billType = DemoTypes.bill(materialType);
		orm = DemoTypes.newOrm(materialType, billType);
	}

	@BeforeEach
	void context() throws Exception {
		RequestContext.set(new RequestContext("t", "a"));
		setUp(DemoTypes.ROUTE);
	}

	@AfterEach
	void switchOff() {
		for (String key : new String[] { "quicksearch.enable", "quicksearch.tenantids", "elasticsearch.server.quicksearch", "orm.notifysave", "db.route.demo2.url" }) {
			ConfigurationUtil.set(key, null);
		}
		DtsService.reset();
		PrivacyDataCenterManager.reset();
		EventServiceHelper.take();
	}

	private String query(String entity, String field, QFilter filter) {
		// Selects id and the field with one filter, orders by the field, and joins the values with
		// ",".
		return orm.query(entity, "id," + field, new QFilter[] { filter }, field).stream().map(o -> o.getString(field)).collect(Collectors.joining(","));
	}

	private static List<String> rows(DBRoute route, String sql) {
		return DemoTypes.rows(DB.queryDataSet("test", route, sql, null));
	}

	@Test
	void fullTextFilterAsksTheIndexOnceSwitchedOnElseTheTables() {
		DtsService.configure("demo_material", "number,name"); // data sync feeds the index from the saves
		DynamicObject bolt = newMaterial(orm, "M001", "螺栓", "Bolt"), washer = newMaterial(orm, "X003", "垫圈", "Washer");
		orm.save(new DynamicObject[] { bolt, newMaterial(orm, "M002", "螺母", "Nut"), washer });
		orm.save(new DynamicObject[] { newBill(orm, "B1", bolt, 1), newBill(orm, "B2", washer, 1) });
		// full text off: LIKE on the tables, case-sensitive
		assertEquals("M001,M002", query("demo_material", "number", QMatches.ftlike(new String[] { "M00" }, "number")));
		assertEquals("", query("demo_material", "number", QMatches.ftlike(new String[] { "00" }, true, "number")));
		// Each space-separated part must match: "M0" and "1" together fit only M001.
		assertEquals("M001", query("demo_material", "number", QMatches.ftlikeMultiValue(new String[] { "M0 1" }, "number")));
		// The lower-case term finds nothing in the case-sensitive table search.
		assertEquals("", query("demo_material", "number", QMatches.match(new String[] { "m001" }, "number")));
		// switched on as a deployment does: quick search for the tenant, the search server configured
		ConfigurationUtil.set("quicksearch.enable", "true");
		ConfigurationUtil.set("quicksearch.tenantids", "t");
		ConfigurationUtil.set("elasticsearch.server.quicksearch", "enable=true");
		// The index search ignores case, so "m001" now finds M001.
		assertEquals("M001", query("demo_material", "number", QMatches.match(new String[] { "m001" }, "number")));
		// A term matches if it is in either property: "m002" gives M002 and "栓" in the name gives
		// the bolt.
		assertEquals("M001,M002", query("demo_material", "number", QMatches.ftlike(new String[] { "m002", "栓" }, "number", "name")));
		assertEquals("M001", query("demo_material", "number", QMatches.matchMultiValue(new String[] { "m0 1" }, "number")));
		// A filter through the entry row's material on a bill finds B1, whose row references the
		// bolt.
		assertEquals("B1", query("demo_bill", "billno", QMatches.ftlike(new String[] { "栓" }, "entryentity.material.name")));
		Map<String, Object> doc = new HashMap<>();
		doc.put("number", "Z9");
		// Writing "Z9" straight into the index for the washer makes "z9" find it. The row is still
		// read from the table, where its number is X003.
		FullTextFactory.index("demo_material", washer.getPkValue().toString(), doc);
		assertEquals("X003", query("demo_material", "number", QMatches.ftlike(new String[] { "z9" }, "number")));
		// a property the entity does not sync is still searched in the table
		DtsService.configure("demo_material", "number");
		// "母" in the name, which is no longer synced, is found through the table, and "m001" in
		// the number is found through the index.
		assertEquals("M001,M002", query("demo_material", "number", QMatches.ftlike(new String[] { "m001", "母" }, "number", "name")));
	}

	@Test
	void privacyColumnsAreKeptByThePrivacyCentreAndReadBack() throws Exception {
		// materials in the second database: a bill query joins their rows across databases
		ConfigurationUtil.set("db.route.demo2.url", DemoTypes.secondDatabaseUrl());
		setUp("demo2");
		// Both the number and the name of a material are handed to the privacy centre.
		PrivacyDataCenterManager.setEncryptFields("t_demo_material", "fnumber", "fname");
		DynamicObject bolt = newMaterial(orm, "M001", "螺栓", "Bolt");
		orm.save(bolt);
		orm.save(newBill(orm, "B1", bolt, 1));
		DBRoute route2 = DBRoute.of("demo2");
		RequestContext.get().setLang(Lang.en_US);
		// The stored column is null because the value is kept by the privacy centre; the locale
		// table's name column is null in the same way.
		assertEquals("[null]", rows(route2, "select fnumber from t_demo_material").toString());
		assertEquals("[null]", rows(route2, "select max(fname) from t_demo_material_l").toString());
		// The orm query, the joined cross-database bill query and the material data set all read
		// the values back from the centre.
		assertEquals("M001 Bolt", orm.query("demo_material", "id,number,name", null).stream().map(o -> o.get("number") + " " + o.get("name")).findFirst().get());
		assertEquals("[B1|M001|Bolt]", DemoTypes.rows(orm.queryDataSet("test", "demo_bill", "billno,entryentity.material.number,entryentity.material.name", null)).toString());
		assertEquals("[M001|Bolt]", DemoTypes.rows(orm.queryDataSet("test", "demo_material", "number,name", null)).toString());
		// A read and save through the data manager read the new value back, while the stored
		// column stays null.
		DataManagerImplement dm = new DataManagerImplement(materialType);
		DynamicObject read = (DynamicObject) dm.read(bolt.getPkValue());
		assertEquals("M001 Bolt", read.get("number") + " " + read.get("name"));
		read.set("number", "M001A");
		dm.save(read);
		assertEquals("M001A", ((DynamicObject) dm.read(bolt.getPkValue())).get("number"));
		assertEquals("[null]", rows(route2, "select fnumber from t_demo_material").toString());
		// without privacy fields the rows pass through as they are
		DataSet ds = orm.queryDataSet("test", "demo_material", "number", null);
		assertEquals("M001A", new PrivacyDataSetIter(ds.iterator(), null, "id", route2, "t_demo_material", ds.getRowMeta(), null).next().get(0));
	}

	@Test
	void saveAndDeleteSendEventsAndDataSyncValues() {
		DynamicObject bolt = newMaterial(orm, "M001", "螺栓", "Bolt");
		orm.save(bolt);
		// Turns on save events, and registers billno on the bill for data sync.
		ConfigurationUtil.set("orm.notifysave", "true");
		DtsService.configure("demo_bill", "billno");
		DynamicObject bill = newBill(orm, "B1", bolt, 1);
		orm.save(bill);
		Object id = bill.getPkValue(), entryId = ((DynamicObjectCollection) bill.get("entryentity")).get(0).getPkValue();
		DynamicObject read = (DynamicObject) new DataManagerImplement(billType).read(id);
		read.set("billno", "B1x");
		((DynamicObjectCollection) read.get("entryentity")).get(0).set("qty", BigDecimal.TEN);
		orm.save(read);
		read.set("billno", "B1y");
		orm.update(new DynamicObject[] { read });
		orm.delete("demo_bill", id);
		List<String[]> events = EventServiceHelper.take();
		// Four events: the insert, the save of the changed bill, the update, and the delete.
		assertEquals(4, events.size());
		assertEquals("ormsave", events.get(0)[0]);
		// The insert event lists the new keys of both the bill and its entry row.
		assertTrue(events.get(0)[1].contains("\"insert\":[" + id + "]") && events.get(0)[1].contains("\"insert\":[" + entryId + "]"), events.get(0)[1]);
		// The save of a loaded bill with a changed header and row reports both as updates.
		assertTrue(events.get(1)[1].contains("\"update\":[" + id + "]") && events.get(1)[1].contains("\"update\":[" + entryId + "]"), events.get(1)[1]);
		assertTrue(events.get(2)[1].contains("\"update\":[" + id + "]"), events.get(2)[1]);
		// The delete event names its type and the deleted bill key.
		assertTrue(events.get(3)[1].contains("\"type\":\"delete\"") && events.get(3)[1].contains("\"ids\":[" + id + "]"), events.get(3)[1]);
		// There is one sync message per table and operation. Entry messages carry a null key list,
		// and each shows billno or else qty. orm.update rewrites the entry row as well, so qty 10
		// appears a second time.
		assertEquals("[INSERT t_demo_bill [" + id + "] B1, INSERT t_demo_billentry [null] 1, UPDATE t_demo_bill [" + id + "] B1x, UPDATE t_demo_billentry [null] 10, UPDATE t_demo_bill [" + id + "] B1y, UPDATE t_demo_billentry [null] 10, DELETE t_demo_bill ["
				+ id + "] null]", DtsService.getReceived().stream().map(m -> m.op + " " + m.tableName + " " + m.entityKeys + " "
						+ m.rows.get(0).getOrDefault("billno", m.rows.get(0).get("qty"))).collect(Collectors.toList()).toString());
	}

	@Test
	void entryRowsAreResequencedFromTheFormTempTable() {
		// Four entry rows without a material, with qty 1 to 4.
		DynamicObject bill = newBill(orm, "B1", null, 1, null, 2, null, 3, null, 4);
		orm.save(bill);
		DynamicObjectCollection entries = (DynamicObjectCollection) bill.get("entryentity");
		// the form's temp table: the first row deleted on the page, the others renumbered (1, 2) or moved (9)
		DB.execute(ROUTE, "drop table if exists t_demo_formtemp", null);
		DB.execute(ROUTE, "create table t_demo_formtemp (fpageid varchar(50), fentrykey varchar(50), fentryid bigint, fseq int, fisdel varchar(1))", null);
		// The new seq of each entry in order; row 0 is also marked as deleted with fisdel "1".
		int[] seqs = { 1, 1, 2, 9 };
		for (int i = 0; i < 4; i++) {
			DB.execute(ROUTE, "insert into t_demo_formtemp values ('p1', 'entryentity', ?, ?, ?)", new Object[] { entries.get(i).getPkValue(), seqs[i], i == 0 ? "1" : "0" });
		}
		IDataManager dm = DataManagerUtils.getDataManager(billType);
		DynamicObject read = (DynamicObject) dm.read(bill.getPkValue());
		((DynamicObjectCollection) read.get("entryentity")).remove(0);
		OperateOption option = OperateOption.create();
		// The variable is named after the entry table and tells the save which page, entry key,
		// temp table and key column to read seq values from.
		option.setVariableValue("orm_formmodeltable_t_demo_billentry", "{\"pageid\":\"p1\",\"entrykey\":\"entryentity\",\"temptable\":\"t_demo_formtemp\",\"epkfield\":\"fentryid\"}");
		dm.setOption(option);
		dm.save(read);
		// The three remaining rows take seq values 1, 2 and 9 from the temp table and not from
		// their positions.
		assertEquals("[1, 2, 9]", rows(ROUTE, "select fseq from t_demo_billentry order by fentryid").toString());
		// The deleted row's temp row is gone and the three others are left unmarked.
		assertEquals("[0, 0, 0]", rows(ROUTE, "select fisdel from t_demo_formtemp order by fentryid").toString());
		DB.execute(ROUTE, "drop table t_demo_formtemp", null);
	}
}
