package demo;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleTextProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;

/**
 * The example's entity types: the basedata demo_material with a multi-language name, and the bill
 * demo_bill whose entry rows reference a material. Their tables are in example/schema.sql. Also the
 * builders of such objects and the text of query rows that the example and the tests share.
 */
public final class DemoTypes {
	/**
	 * The route key of the first database. The bill type is always built on it, while the material
	 * type takes its route as an argument.
	 */
	public static final String ROUTE = "demo";

	/**
	 * The second database, for routes of the cross-database jobs.
	 */
	public static String secondDatabaseUrl() {
		// Set the system property demo.db2.url to point the second database elsewhere; otherwise a
		// local default is used.
		return System.getProperty("demo.db2.url", "jdbc:postgresql://localhost:5432/orm2");
	}

	private DemoTypes() {
	}

	public static DynamicObjectType material(String routeKey) {
		DynamicObjectType material = new DynamicObjectType("demo_material");
		material.setAlias("t_demo_material");
		material.setDBRouteKey(routeKey);
		add(material, "id", Long.class, "fid").setPrimaryKey(true);
		add(material, "number", String.class, "fnumber");
		// A locale text property holds one value per language; newMaterial sets it from a map
		// keyed by locale.
		DynamicLocaleTextProperty name = new DynamicLocaleTextProperty("name");
		name.setAlias("fname");
		material.registerSimpleProperty(name);
		return material;
	}

	public static DynamicObjectType bill(DynamicObjectType material) {
		DynamicObjectType bill = new DynamicObjectType("demo_bill");
		bill.setAlias("t_demo_bill");
		bill.setDBRouteKey(ROUTE);
		add(bill, "id", Long.class, "fid").setPrimaryKey(true);
		add(bill, "billno", String.class, "fbillno");
		add(bill, "billdate", Date.class, "fbilldate");
		add(bill, "amount", BigDecimal.class, "famount");
		EntryType entry = new EntryType("entryentity");
		entry.setAlias("t_demo_billentry");
		// Entry rows have their own key column, separate from the bill's fid.
		add(entry, "id", Long.class, "fentryid").setPrimaryKey(true);
		add(entry, "seq", Integer.class, "fseq");
		// addRef also registers material_id on the same column, which holds the referenced
		// material's key.
		addRef(entry, new DynamicComplexProperty("material", material), "fmaterialid");
		add(entry, "qty", BigDecimal.class, "fqty");
		// The entry collection is reached as "entryentity", which is also the path prefix in
		// queries, as in entryentity.qty.
		bill.getProperties().add(new EntryProp("entryentity", entry));
		return bill;
	}

	/** Registers a simple property stored in the given column. */
	public static DynamicSimpleProperty add(DynamicObjectType type, String name, Class<?> javaType, String column) {
		DynamicSimpleProperty p = new DynamicSimpleProperty(name, javaType, null);
		p.setAlias(column);
		type.registerSimpleProperty(p);
		return p;
	}

	/** Adds a basedata reference: joined through its column, saved through its "<name>_id" sibling. */
	public static void addRef(DynamicObjectType type, DynamicComplexProperty ref, String column) {
		ref.setAlias(column);
		// The reference is not written as a column itself. It and its _id sibling share one alias:
		// the reference is used for joins, the sibling for saving.
		ref.setDbIgnore(true);
		type.getProperties().add(ref);
		// For example, "material" on fmaterialid gets "material_id" on fmaterialid, which
		// OrmExample reads back.
		add(type, ref.getName() + "_id", Long.class, column);
	}

	/** A new ORM with the types set. */
	public static ORM newOrm(DynamicObjectType... types) {
		ORM orm = ORM.create();
		for (DynamicObjectType type : types) {
			orm.setDataEntityType(type.getName(), type);
		}
		return orm;
	}

	/** A new material of the ORM's demo_material type with its Chinese and English names. */
	public static DynamicObject newMaterial(ORM orm, String number, String zh, String en) {
		DynamicObject material = orm.newDynamicObject("demo_material");
		material.set("number", number);
		Map<String, String> name = new HashMap<>();
		name.put("zh_CN", zh);
		name.put("en_US", en);
		material.set("name", name);
		return material;
	}

	/** A new bill of the ORM's demo_bill type dated now, with an entry row per material and quantity. */
	public static DynamicObject newBill(ORM orm, String billno, Object... materialAndQuantityPairs) {
		DynamicObject bill = orm.newDynamicObject("demo_bill");
		bill.set("billno", billno);
		bill.set("billdate", new Date());
		// Arguments alternate material, then quantity. An odd count throws
		// ArrayIndexOutOfBoundsException, and a non-material in an even position throws
		// ClassCastException.
		for (int i = 0; i < materialAndQuantityPairs.length; i += 2) {
			addRow(bill, (DynamicObject) materialAndQuantityPairs[i], materialAndQuantityPairs[i + 1]);
		}
		return bill;
	}

	/** Adds an entry row of the material and quantity to the bill and returns it. */
	public static DynamicObject addRow(DynamicObject bill, DynamicObject material, Object qty) {
		DynamicObject row = addRow(bill, "entryentity");
		row.set("material", material);
		// Going through the text makes 10, 10L and "10" all the BigDecimal 10. A null quantity
		// throws NullPointerException.
		row.set("qty", new BigDecimal(qty.toString()));
		return row;
	}

	/** Adds a new row to the owner's collection and returns it. */
	public static DynamicObject addRow(DynamicObject owner, String collection) {
		DynamicObjectCollection rows = (DynamicObjectCollection) owner.get(collection);
		// The new row takes the collection's item type, so it has the entry's properties.
		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		rows.add(row);
		return row;
	}

	/** The rows of the data set, each as its values joined by '|'; closes the data set. */
	public static List<String> rows(DataSet ds) {
		List<String> rows = new ArrayList<>();
		// The given data set is closed even when reading fails.
		try (DataSet d = ds) {
			for (Row r : d) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < d.getRowMeta().getFieldCount(); i++) {
					// A null value is written as "null".
					sb.append(i == 0 ? "" : "|").append(plain(r.get(i)));
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	/** The value as text, a decimal without trailing zeros. */
	public static String plain(Object value) {
		// For example, 10.00 and 1E+1 both become "10". toPlainString keeps the exponent form out.
		return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
	}

	/**
	 * Drops and creates the tables of example/schema.sql in the route's database.
	 */
	public static void createTables(String routeKey) throws IOException {
		String schema = new String(Files.readAllBytes(Paths.get("example/schema.sql")), StandardCharsets.UTF_8);
		// Line comments are removed before splitting, so a ';' inside a comment does not end a
		// statement. Blank pieces, such as the one after the last ';', are skipped.
		for (String sql : schema.replaceAll("--[^\n]*", "").split(";")) {
			if (!sql.trim().isEmpty()) {
				DB.execute(DBRoute.of(routeKey), sql, null);
			}
		}
	}
}
