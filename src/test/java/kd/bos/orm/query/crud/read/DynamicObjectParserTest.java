/*
 * Feeds hand-built row sets to DynamicObjectParser and checks how flat rows become bill objects.
 * Rows with the same key merge, entry columns become entry rows, reference columns become
 * referenced objects, and a row cap limits how many bills come back. It also checks the default
 * select list that SelectFieldBuilder builds for the same metadata.
 */
package kd.bos.orm.query.crud.read;

import static demo.DemoTypes.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleTextProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.MultiBaseDataFilterValue;

/** Query rows to objects: grouping by keys, nesting, references, the row cap; the default select list. */
class DynamicObjectParserTest {
	/**
	 * The name cache is handed to both the parser and the select builder; p_supplier is in it so
	 * the multi-type reference can resolve.
	 */
	private final Map<String, IDataEntityType> cache = new HashMap<>();

	private static DynamicObjectType type(String name, String alias) {
		DynamicObjectType t = new DynamicObjectType(name);
		t.setAlias(alias);
		add(t, "id", Long.class, "fid").setPrimaryKey(true);
		return t;
	}

	/**
	 * partner points at material but has its own column, fpartnerid, while material is read
	 * through its material_id property; supplier exists only in the cache.
	 */
	DynamicObjectParserTest() {
		DynamicObjectType material = type("p_material", "t_p_material");
		add(material, "number", String.class, "fnumber");
		DynamicObjectType supplier = type("p_supplier", "t_p_supplier");
		add(supplier, "number", String.class, "fnumber");
		DynamicObjectType bill = type("p_bill", "t_p_bill");
		add(bill, "billno", String.class, "fbillno");
		DynamicLocaleTextProperty name = new DynamicLocaleTextProperty("name");
		name.setAlias("fname");
		bill.registerSimpleProperty(name);
		EntryType entry = new EntryType("entry");
		entry.setAlias("t_p_entry");
		add(entry, "id", Long.class, "fentryid").setPrimaryKey(true);
		add(entry, "qty", BigDecimal.class, "fqty");
		entry.getProperties().add(new DynamicComplexProperty("material", material));
		add(entry, "material_id", Long.class, "fmaterialid");
		DynamicComplexProperty partner = new DynamicComplexProperty("partner", material);
		partner.setAlias("fpartnerid");
		entry.getProperties().add(partner);
		bill.getProperties().add(new EntryProp("entry", entry));
		cache.put("p_bill", bill);
		cache.put("p_supplier", supplier);
	}

	private DataSet rows(Object[]... rows) {
		// Column names are property paths from the bill; INNER_x matches no property.
		String[] cols = { "id", "billno", "name", "entry.id", "entry.qty", "entry.material.number", "entry.partner.number", "INNER_x" };
		Field[] fields = new Field[cols.length];
		for (int i = 0; i < cols.length; i++) {
			fields[i] = new Field(cols[i], DataType.UnknownType);
		}
		return Algo.create("test").createDataSet(Arrays.asList(rows), new RowMeta(fields));
	}

	private DynamicObjectCollection parse(int max, Object[]... rows) {
		// The filter value names p_supplier as the type at entry.partner, with id 1.
		MultiBaseDataFilterValue multi = new MultiBaseDataFilterValue("p_supplier", "entry.partner", 1L);
		return new DynamicObjectParser(rows(rows), "p_bill", cache, new ORMOptimization(), new ORMHint(), multi).parse(max);
	}

	private static DynamicObjectCollection entries(DynamicObject bill) {
		return (DynamicObjectCollection) bill.get("entry");
	}

	@Test
	void rowsAreGroupedByKeysIntoObjectsWithEntriesAndReferences() {
		// Row 4 repeats row 1 and adds no entry. Row 3 joins bill 1 as its second entry even
		// though it comes after bill 2. The null entry id for bill 2 yields no entries.
		DynamicObjectCollection bills = parse(-1,
				new Object[] { 1L, "B1", "n1", 101L, 2, "M1", "S1", 9 },
				new Object[] { 2L, "B2", "n2", null, null, null, null, 9 },
				new Object[] { 1L, "B1", "n1", 102L, 3, null, null, 9 },
				new Object[] { 1L, "B1", "n1", 101L, 2, "M1", "S1", 9 });
		assertEquals(2, bills.size());
		DynamicObject b1 = bills.get(0);
		assertEquals("B1", b1.get("billno"));
		assertEquals("n1", b1.get("name").toString());
		assertEquals(2, entries(b1).size());
		DynamicObject e1 = entries(b1).get(0);
		// The untyped 2 comes back as a BigDecimal, the property's type.
		assertEquals(new BigDecimal(2), e1.get("qty"));
		assertEquals("M1", ((DynamicObject) e1.get("material")).get("number"));
		// the reference at the multi-type join property holds the named basedata type
		assertEquals("p_supplier", ((DynamicObject) e1.get("partner")).getDataEntityType().getName());
		// Reference columns that are all null give no reference object.
		assertNull(entries(b1).get(1).get("material"));
		assertEquals(0, entries(bills.get(1)).size());
		// Loaded objects are not marked dirty.
		assertFalse(b1.getDataEntityState().getDataEntityDirty());
	}

	@Test
	void rowCapCountsDistinctEntityRowsOnly() {
		// With a cap of 1, bill 2 is cut, yet bill 1 keeps its later row 102, so the cap counts
		// bills rather than rows.
		DynamicObjectCollection bills = parse(1,
				new Object[] { 1L, "B1", null, 101L, 2, null, null, 9 },
				new Object[] { 2L, "B2", null, 103L, 2, null, null, 9 },
				new Object[] { 1L, "B1", null, 102L, 3, null, null, 9 });
		assertEquals(1, bills.size());
		assertEquals(2, entries(bills.get(0)).size());
	}

	@Test
	void defaultSelectListHasStoredPropertiesAndEntriesOnRequest() {
		// Stored properties are listed by path: material appears only through material_id, and
		// partner, which has no such property, appears as partner.id. Entries are included only
		// when the argument is true.
		assertEquals("id,billno,name,entry.id,entry.qty,entry.material_id,entry.partner.id",
				new SelectFieldBuilder("p_bill", cache).buildSelectFields(true));
		assertEquals("id,billno,name", new SelectFieldBuilder("p_bill", cache).buildSelectFields(false));
	}
}
