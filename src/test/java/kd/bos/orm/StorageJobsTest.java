/*
 * Exercises the storage side of ORM and the data manager on a demo bill and material: key
 * generation, inserts, saves that write only changes, batched saves, deletes, and reads by key,
 * where clause and page. Each result is checked with plain SQL on the demo route. setUp recreates
 * the tables, the types and the orm before each test. entries prints every entry row as
 * billno|seq|qty.
 */
package kd.bos.orm;

import static demo.DemoTypes.addRow;
import static demo.DemoTypes.newBill;
import static demo.DemoTypes.newMaterial;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.DemoTypes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.ConfigurationUtil;

/** The storage jobs (ids, save, delete, load by key) on the demo bill and material, each checked with plain SQL. */
class StorageJobsTest {
	private DynamicObjectType materialType, billType;
	private ORM orm;

	@BeforeEach
	void setUp() throws Exception {
		RequestContext.set(new RequestContext("t", "a"));
		DemoTypes.createTables(DemoTypes.ROUTE);
		materialType = DemoTypes.material(DemoTypes.ROUTE);
		billType = DemoTypes.bill(materialType);
		orm = DemoTypes.newOrm(materialType, billType);
	}

	/** The rows of a query, each as its values joined by '|'. */
	private static List<String> sql(String sql) {
		return DemoTypes.rows(DB.queryDataSet("test", DBRoute.of(DemoTypes.ROUTE), sql, null));
	}

	private static String entries() {
		// Casts qty to int so the printed values have no decimal scale.
		return sql("select fbillno, fseq, fqty::int from t_demo_billentry e join t_demo_bill b on b.fid = e.fid order by fbillno, fseq").toString();
	}

	private static DynamicObjectCollection rows(Object bill) {
		return (DynamicObjectCollection) ((DynamicObject) bill).get("entryentity");
	}

	@Test
	void idsFillOnlyEmptyKeysOfTheObjectAndItsRows() {
		List<Object> ids = new ArrayList<>();
		ids.add(orm.genLongId("demo_bill"));
		for (long id : orm.genLongIds(billType, 2)) {
			ids.add(id);
		}
		ids.add(Long.valueOf(orm.genStringId(billType)));
		for (String id : orm.genStringIds("demo_material", 2)) {
			ids.add(Long.valueOf(id));
		}
		DynamicObject bill = newBill(orm, "B1", null, 1, null, 2);
		// A row key that is already set must survive setPrimaryKey unchanged.
		rows(bill).get(1).set("id", 4294967296L);
		Object pk = orm.setPrimaryKey(bill);
		ids.add(pk);
		ids.add(rows(bill).get(0).getPkValue());
		assertEquals(pk, bill.getPkValue());
		assertEquals(4294967296L, rows(bill).get(1).getPkValue());
		assertEquals(8, new HashSet<>(ids).size());
		assertTrue(ids.stream().allMatch(id -> id instanceof Long));
	}

	@Test
	void saveInsertsThenWritesOnlyTheChanges() {
		DynamicObject bolt = newMaterial(orm, "M1", "螺栓", "Bolt");
		orm.insert(bolt);
		DynamicObject bill = newBill(orm, "B1", bolt, 1, bolt, 2, bolt, 3);
		Object id = orm.save(bill);
		// Inserting the material writes a locale row for each language; the rows are ordered by
		// locale.
		assertEquals("[M1|en_US|Bolt, M1|zh_CN|螺栓]",
				sql("select fnumber, flocaleid, l.fname from t_demo_material m join t_demo_material_l l on l.fid = m.fid order by 2").toString());
		assertEquals("[B1|1|1, B1|2|2, B1|3|3]", entries());
		// All three rows reference the bolt's key.
		assertEquals(3, sql("select 1 from t_demo_billentry where fmaterialid = " + bolt.getPkValue()).size());

		// load, change a quantity, remove a row, add one and move the last to the front
		IDataManager dm = DataManagerUtils.getDataManager(billType);
		DynamicObject loaded = (DynamicObject) dm.read(id);
		DynamicObjectCollection rows = rows(loaded);
		// The rows start as qty 1, 2, 3 with seq 1, 2, 3. Changing the first to 9, removing the
		// second, adding qty 4 and moving qty 3 to the front gives 3, 9, 4. The moved row needs
		// only a new seq, the changed row a new seq and qty, the added row an insert, and the
		// removed row a delete.
		rows.get(0).set("qty", new BigDecimal(9));
		rows.remove(1);
		addRow(loaded, null, 4);
		rows.add(0, rows.remove(1));
		// Keys are set before the plan is built, so the insert already lists fentryid.
		orm.setPrimaryKey(loaded);
		List<String> plan = new ArrayList<>();
		for (ISaveDataTable t : dm.getSaveDataSet(new Object[] { loaded }, false).getTables()) {
			for (ISaveMetaRow r : t.getSaveRows()) {
				// Unchanged rows are skipped, so the plan lists only the writes.
				if (r.getOperate() != RowOperateType.None) {
					StringBuilder sb = new StringBuilder(r.getOperate().toString());
					for (IColumnValuePair v : r.getDirtyValues()) {
						sb.append(' ').append(v.getColumn().getName());
					}
					plan.add(sb.toString());
				}
			}
			// getDeleteRows may return null when a table has nothing to delete.
			for (IDeleteMetaRow r : t.getDeleteRows() == null ? new IDeleteMetaRow[0] : t.getDeleteRows()) {
				plan.add("Delete " + r.getOid());
			}
		}
		// Read while the removed row is still stored, since building the save plan writes nothing,
		// as the next assert shows.
		Object removedId = sql("select fentryid from t_demo_billentry where fseq = 2").get(0);
		assertEquals(Arrays.asList("Update fseq", "Update fseq fqty", "Insert fentryid fseq fqty fid", "Delete " + removedId), plan);
		assertEquals("[B1|1|1, B1|2|2, B1|3|3]", entries());
		dm.save(loaded);
		assertEquals("[B1|1|3, B1|2|9, B1|3|4]", entries());

		// update writes the given object over its rows and deletes none
		DynamicObject header = orm.newDynamicObject("demo_bill");
		header.set("id", id);
		header.set("billno", "B1x");
		assertTrue(orm.update(header));
		assertEquals("[B1x|1|3, B1x|2|9, B1x|3|4]", entries());
	}

	@Test
	void saveOfSeveralBatchesKeepsEverySnapshotAndEvent() {
		// A batch size of 2 splits the three bills into two batches. The single save event still
		// lists all three keys, and the later save writes only the changes from both batches'
		// snapshots.
		ConfigurationUtil.set("orm.datamanager.batchsize", "2");
		ConfigurationUtil.set("orm.notifysave", "true");
		try {
			DynamicObject[] bills = { newBill(orm, "B1", null, 1), newBill(orm, "B2", null, 2), newBill(orm, "B3", null, 3) };
			orm.save(bills);
			String event = EventServiceHelper.take().get(0)[1];
			for (DynamicObject bill : bills) {
				assertTrue(event.contains(bill.getPkValue().toString()), event);
			}
			bills[0].set("billno", "B1x");
			rows(bills[1]).get(0).set("qty", BigDecimal.TEN);
			orm.save(new DynamicObject[] { bills[0], bills[1] });
			assertEquals("[B1x|1|1, B2|1|10, B3|1|3]", entries());
		} finally {
			ConfigurationUtil.set("orm.datamanager.batchsize", null);
			ConfigurationUtil.set("orm.notifysave", null);
		}
	}

	@Test
	void deleteRemovesChildAndLocaleRows() {
		DynamicObject bolt = newMaterial(orm, "M1", "螺栓", "Bolt"), nut = newMaterial(orm, "M2", "螺母", "Nut");
		orm.save(new DynamicObject[] { bolt, nut, newBill(orm, "B1", bolt, 1, bolt, 2), newBill(orm, "B2", nut, 3, nut, 4) });
		// Deleting through the orm and through the data manager each remove the material row and
		// its locale rows.
		assertTrue(orm.delete(bolt));
		assertTrue(DataManagerUtils.getDataManager(materialType).delete(nut.getPkValue()));
		assertEquals(0, sql("select 1 from t_demo_material union all select 1 from t_demo_material_l").size());
		// Deleting from the entry path removes only B2's row with qty 4.
		assertEquals(1, orm.delete("demo_bill.entryentity", new QFilter[] { new QFilter("entryentity.qty", "=", 4) }));
		assertEquals("[B1|1|1, B1|2|2, B2|1|3]", entries());
		// two of B1's rows match: one bill is deleted
		assertEquals(1, orm.delete("demo_bill", new QFilter[] { new QFilter("entryentity.qty", "<", 3) }));
		assertEquals("[B2|1|3]", entries());
		assertEquals("[B2]", sql("select fbillno from t_demo_bill").toString());
	}

	@Test
	void readByKeysWhereAndPages() {
		DynamicObject bolt = newMaterial(orm, "M1", "螺栓", "Bolt");
		DynamicObject b1 = newBill(orm, "B1", bolt, 1, bolt, 2, bolt, 3), b2 = newBill(orm, "B2", bolt, 4);
		orm.save(new DynamicObject[] { bolt, b1, b2 });
		IDataManager dm = DataManagerUtils.getDataManager(billType);
		DynamicObject read = (DynamicObject) dm.read(b1.getPkValue());
		assertEquals("B1", read.get("billno"));
		assertEquals(3, rows(read).size());
		// The reference is read back as its key in material_id, and seq counts from 1.
		assertEquals(bolt.getPkValue(), rows(read).get(2).get("material_id"));
		assertEquals(3, rows(read).get(2).get("seq"));
		// The localized name comes back as a map from locale to text.
		assertEquals("Bolt", ((Map<?, ?>) ((DynamicObject) DataManagerUtils.getDataManager(materialType).read(bolt.getPkValue())).get("name")).get("en_US"));

		// more keys than db.hugein.threshold (1000) are joined through a key temp table
		List<Object> ids = new ArrayList<>();
		for (long i = 1; i <= 1000; i++) {
			ids.add(i);
		}
		ids.add(b1.getPkValue());
		ids.add(b2.getPkValue());
		// Of the 1002 keys, only the two saved ones return bills.
		assertEquals(2, dm.read(ids.toArray()).length);
		DataManagerImplement impl = new DataManagerImplement(billType);
		// The where clause is written in column names; B2 has one row.
		assertEquals(1, rows(impl.read("fbillno = 'B2'")[0]).size());
		assertEquals(2, impl.select("fbillno like 'B%'").size());

		// With a page size of 2 the read loads 2 of B1's 3 rows, while the entry state keeps the
		// full count of 3.
		impl.setPageSize(2);
		DynamicObject paged = (DynamicObject) impl.read(b1.getPkValue());
		assertEquals(2, rows(paged).size());
		assertEquals(3, paged.getDataEntityState().getEntryInfo("entryentity").getRowCount());
		// Fetching from index 2 with a size of 2 returns the one remaining row. Afterwards the
		// collection's first row holds qty 3, the third stored row.
		Object[] page = impl.fetchEntryRows(rows(paged), 2, 2);
		assertEquals(1, page.length);
		assertEquals(new BigDecimal(3), ((BigDecimal) rows(paged).get(0).get("qty")).stripTrailingZeros());

		// A missing key throws by default, and returns null once throwwhennotfind is false.
		assertThrows(KDException.class, () -> dm.read(1L));
		ConfigurationUtil.set("orm.datamanager.throwwhennotfind", "false");
		try {
			assertNull(dm.read(1L));
		} finally {
			ConfigurationUtil.set("orm.datamanager.throwwhennotfind", null);
		}
	}
}
