/*
 * Runs an end-to-end demo against the route's database. It sets a request context, recreates the
 * tables from the schema script, and builds the material and bill types with an ORM over them. It
 * saves sample data, then reads it back through an entity query, a grouped data set query, count
 * and aggregate. Last, it edits one bill through the data manager and reads it again to show what
 * was stored. The materials are saved before the bills whose entry rows reference them.
 */
package demo;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Creates the example's tables on the local PostgreSQL, saves two materials and two bills through
 * the ORM, queries them back, and changes a bill through the data manager.
 */
public class OrmExample {
	public static void main(String[] args) throws Exception {
		RequestContext.set(new RequestContext("tenant", "account"));
		DemoTypes.createTables(DemoTypes.ROUTE);
		DynamicObjectType materialType = DemoTypes.material(DemoTypes.ROUTE);
		DynamicObjectType billType = DemoTypes.bill(materialType);
		ORM orm = DemoTypes.newOrm(materialType, billType);

		DynamicObject bolt = DemoTypes.newMaterial(orm, "M001", "螺栓", "Bolt");
		DynamicObject nut = DemoTypes.newMaterial(orm, "M002", "螺母", "Nut");
		orm.save(new DynamicObject[] { bolt, nut });
		// Arguments after the bill number alternate material and quantity, so B001 gets two rows:
		// bolt with 10 and nut with 5.
		DynamicObject b001 = DemoTypes.newBill(orm, "B001", bolt, 10, nut, 5);
		orm.save(new DynamicObject[] { b001, DemoTypes.newBill(orm, "B002", nut, 3) });

		// The filter reaches the material number through the entry rows, and results are ordered
		// by billno; only B001 has a row for M001.
		DynamicObjectCollection bills = orm.query("demo_bill", "id,billno,entryentity.qty,entryentity.material.number,entryentity.material.name",
				new QFilter[] { new QFilter("entryentity.material.number", QCP.equals, "M001") }, "billno");
		for (DynamicObject bill : bills) {
			for (DynamicObject row : (DynamicObjectCollection) bill.get("entryentity")) {
				DynamicObject material = (DynamicObject) row.get("material");
				System.out.println(bill.get("billno") + " " + material.get("number") + " " + material.get("name") + " " + row.get("qty"));
			}
		}
		// The try-with-resources closes the data set once its rows are read; the query sums entry
		// quantities per bill, so with the data above B001 totals 15 and B002 totals 3.
		try (DataSet ds = orm.queryDataSet("example", "select billno, sum(entryentity.qty) qty from demo_bill group by billno order by billno", null)) {
			for (Row row : ds) {
				System.out.println(row.get("billno") + " total " + row.get("qty"));
			}
		}
		System.out.println("bills: " + orm.count("example", "demo_bill", null));
		System.out.println("sum, count: " + Arrays.toString(orm.aggregate("example", "demo_bill", new String[] { "sum(entryentity.qty)", "count(id)" }, null)));

		// Load B001 through the data manager, change a quantity, remove a row, add one, save it and read it back.
		IDataManager dm = DataManagerUtils.getDataManager(billType);
		// Reads the bill by b001's primary key value; the code then treats index 0 as the first
		// entry row and index 1 as the second.
		DynamicObject loaded = (DynamicObject) dm.read(b001.getPkValue());
		DynamicObjectCollection rows = (DynamicObjectCollection) loaded.get("entryentity");
		rows.get(0).set("qty", new BigDecimal("12"));
		rows.remove(1);
		DemoTypes.addRow(loaded, nut, 4);
		orm.setPrimaryKey(loaded); // the new row's key
		dm.save(loaded);
		for (DynamicObject r : (DynamicObjectCollection) ((DynamicObject) dm.read(b001.getPkValue())).get("entryentity")) {
			// material_id is the Long sibling that DemoTypes.addRef registers beside the
			// reference, so this prints the stored key rather than the joined material.
			System.out.println("B001 row " + r.get("seq") + ": material " + r.get("material_id") + " qty " + r.get("qty"));
		}
		// The name comes back as an ILocaleString holding the texts that newMaterial set per
		// locale; get("en_US") picks the English one.
		ILocaleString name = (ILocaleString) ((DynamicObject) DataManagerUtils.getDataManager(materialType).read(bolt.getPkValue())).get("name");
		System.out.println("M001 name: " + name + ", en_US: " + name.get("en_US"));
	}
}
