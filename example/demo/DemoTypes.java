package demo;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleTextProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;

/**
 * The example's entity types: the basedata demo_material with a multi-language name, and the bill
 * demo_bill whose entry rows reference a material. Their tables are in example/schema.sql.
 */
public final class DemoTypes {
	public static final String ROUTE = "demo";

	/**
	 * The second database, for routes of the cross-database jobs.
	 */
	public static String secondDatabaseUrl() {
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
		add(entry, "id", Long.class, "fentryid").setPrimaryKey(true);
		add(entry, "seq", Integer.class, "fseq");
		// a basedata reference: joined through its column, saved through its "_id" sibling
		DynamicComplexProperty ref = new DynamicComplexProperty("material", material);
		ref.setAlias("fmaterialid");
		ref.setDbIgnore(true);
		entry.getProperties().add(ref);
		add(entry, "material_id", Long.class, "fmaterialid");
		add(entry, "qty", BigDecimal.class, "fqty");
		bill.getProperties().add(new EntryProp("entryentity", entry));
		return bill;
	}

	private static DynamicSimpleProperty add(DynamicObjectType type, String name, Class<?> javaType, String column) {
		DynamicSimpleProperty p = new DynamicSimpleProperty(name, javaType, null);
		p.setAlias(column);
		type.registerSimpleProperty(p);
		return p;
	}

	/**
	 * Drops and creates the tables of example/schema.sql in the route's database.
	 */
	public static void createTables(String routeKey) throws IOException {
		String schema = new String(Files.readAllBytes(Paths.get("example/schema.sql")), StandardCharsets.UTF_8);
		for (String sql : schema.replaceAll("--[^\n]*", "").split(";")) {
			if (!sql.trim().isEmpty()) {
				DB.execute(DBRoute.of(routeKey), sql, null);
			}
		}
	}
}
