/*
 * Builds a bill type with a multi-language name, a material reference, a column in its own table
 * group and an entry, then checks two things. The first is how the type maps onto database tables,
 * columns, parent links and column groups. The second is how an object loaded from the database
 * tracks changes and removals, keeps them with its key snapshots through a JSON round trip that
 * includes entity state, and clears them once it is marked as loaded again.
 */
package kd.bos.dataentity;

import static demo.DemoTypes.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.SimplePropertyMap;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleTextProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;

class DataEntityModelTest {
	/** A bill with a multi-language name, a basedata reference, a grouped column and an entry. */
	private static DynamicObjectType billType() {
		// The material type needs only an alias and a primary key for the bill to reference it.
		DynamicObjectType material = new DynamicObjectType("bd_material");
		material.setAlias("t_bd_material");
		add(material, "id", Long.class, "fid").setPrimaryKey(true);

		DynamicObjectType bill = new DynamicObjectType("bill");
		bill.setAlias("t_bill");
		bill.setDBRouteKey("orm");
		add(bill, "id", Long.class, "fid").setPrimaryKey(true);
		add(bill, "billno", String.class, "fbillno");
		// The localized name is registered as a simple property, yet mapping gives it a separate
		// t_bill_l table of locale rows.
		DynamicLocaleTextProperty name = new DynamicLocaleTextProperty("name");
		name.setAlias("fname");
		bill.registerSimpleProperty(name);
		// The complex property carries the material object, while material_id stores its key in
		// the bill's own table.
		bill.getProperties().add(new DynamicComplexProperty("material", material));
		add(bill, "material_id", Long.class, "fmaterialid");
		// Table group a gives fremark a column group of its own.
		add(bill, "remark", String.class, "fremark").setTableGroup("a");

		EntryType entry = new EntryType("entryentity");
		entry.setAlias("t_bill_entry");
		add(entry, "id", Long.class, "fentryid").setPrimaryKey(true);
		add(entry, "seq", Integer.class, "fseq");
		add(entry, "qty", BigDecimal.class, "fqty");
		// The entry becomes a child table linked back to the bill through its fid column.
		bill.getProperties().add(new EntryProp("entryentity", entry));
		return bill;
	}

	private static List<String> names(List<DbMetadataColumn> columns) {
		return columns.stream().map(DbMetadataColumn::getName).collect(Collectors.toList());
	}

	@Test
	void mapsBillToTablesRootFirst() {
		DynamicObjectType bill = billType();
		// Build fills the database description through this holder and returns the type map.
		RefObject<DbMetadataDatabase> db = new RefObject<>(null);
		DataEntityTypeMap map = DataEntityTypeMap.Build(bill, db);

		List<DbMetadataTable> tables = db.argvalue.getTables();
		// Tables come root first, then children in property order: the locale table before the
		// entry table.
		assertEquals(Arrays.asList("t_bill", "t_bill_l", "t_bill_entry"),
				tables.stream().map(DbMetadataTable::getName).collect(Collectors.toList()));
		DbMetadataTable root = tables.get(0), locale = tables.get(1), entry = tables.get(2);
		assertSame(root, map.getDbTable());
		assertNull(root.getParentRelation());
		assertEquals(Arrays.asList(locale, entry), root.getChildTables());
		// the basedata reference is stored through material_id only
		assertEquals(Arrays.asList("fid", "fbillno", "fname", "fmaterialid", "fremark"), names(root.getColumns()));
		assertTrue(map.getComplexProperties().isEmpty());
		// Property lookup ignores case, so NAME finds the property registered as name.
		IDataEntityProperty name = bill.getProperties().get("NAME");
		assertEquals("fname", ((SimplePropertyMap) map.GetPropertyMapByOrdinal(name.getOrdinal())).getDbColumn().getName());
		// The second column group is a; it holds the key fid besides fremark, so its rows can be
		// matched to the bill.
		assertEquals("a", root.getColumnsByTableGroup().get(1).item1);
		assertEquals(Arrays.asList("fid", "fremark"), names(Arrays.asList(root.getColumnsByTableGroup().get(1).item2)));

		// The locale table has its own key fpkid, then the locale and the text, with the bill's
		// key fid last.
		assertEquals(Arrays.asList("fpkid", "flocaleid", "fname", "fid"), names(locale.getColumns()));
		assertTrue(locale.isLocale());
		assertEquals("flocaleid", locale.getLocaleColumn().getName());
		assertEquals("fpkid", locale.getPrimaryKey().getName());
		assertSame(root, locale.getParentRelation().getParentTable());

		// The link column fid comes after the entry's own columns, hence its index of 3 after
		// fentryid, fseq and fqty.
		assertEquals(Arrays.asList("fentryid", "fseq", "fqty", "fid"), names(entry.getColumns()));
		assertEquals("fseq", entry.getSeq().getName());
		// Entry rows are ordered by their seq column.
		assertEquals(Arrays.asList("fseq"), entry.getSortColumns());
		assertFalse(entry.isSubEntry());
		DbMetadataColumn fk = entry.getParentRelation().getChildColumn();
		assertEquals(3, fk.getColumnIndex());
		// The same column object serves as the entry's link in the table tree and in the
		// collection mapping at index 1.
		assertSame(fk, map.getCollectionProperties().get(1).getParentColumn());
		// The entry type's parent is the bill type itself.
		assertSame(bill, entry.getDataEntityTypeMap().getDataEntityType().getParent());
	}

	@Test
	void changesOfLoadedObjectAreDirtyUntilMarkedFromDatabase() {
		DynamicObjectType bill = billType();
		DynamicObject obj = new DynamicObject(bill);
		// Values written between beginInit and endInit through setValueFast are not counted as
		// changes.
		obj.beginInit();
		bill.getPrimaryKey().setValueFast(obj, 7L);
		bill.getProperties().get("billno").setValueFast(obj, "B1");
		obj.endInit();
		// Marking the object as loaded makes its current values the baseline for dirty checks.
		bill.setFromDatabase(obj);
		assertTrue(bill.getDirtyProperties(obj, false).isEmpty());

		// Setting a property to the value it already has leaves it clean.
		obj.set("billno", "B1");
		assertTrue(bill.getDirtyProperties(obj, false).isEmpty());
		obj.set("billno", "B2");
		obj.set("name", "Widget");
		assertEquals(Arrays.asList("billno", "name"), propertyNames(bill.getDirtyProperties(obj, false)));
		// Passing true adds the primary key in front of the changed properties.
		assertEquals(Arrays.asList("id", "billno", "name"), propertyNames(bill.getDirtyProperties(obj, true)));
		assertEquals("Widget", ((ILocaleString) obj.get("name")).get(ILocaleString.GLANG));
		// Setting the localized name also wrote a row for locale zh_CN into the multi-language
		// collection.
		DynamicObject localeRow = ((DynamicObjectCollection) obj.get("multilanguagetext")).get(0);
		assertEquals("zh_CN", localeRow.getString("localeId"));
		assertEquals("Widget", localeRow.getString("name"));

		DynamicObjectCollection rows = (DynamicObjectCollection) obj.get("entryentity");
		// The entry starts empty, so remove(0) takes the row just added; the removal shows in the
		// state and as a delete row.
		rows.add(new DynamicObject((DynamicObjectType) rows.getDynamicObjectType()));
		rows.remove(0);
		DataEntityState state = obj.getDataEntityState();
		assertEquals(Boolean.TRUE, state.getRemovedItems());
		assertEquals(1, rows.getDeleteRows().size());
		// The snapshot records that t_bill held key 7 when the bill was loaded.
		PkSnapshot snapshot = new PkSnapshot();
		snapshot.TableName = "t_bill";
		snapshot.Oids = new Object[] { 7L };
		bill.setPkSnapshot(obj, new PkSnapshotSet());
		bill.getPkSnapshot(obj).Snapshots.add(snapshot);

		// a cached copy keeps what saving needs: loaded flag, dirty properties and key snapshots
		DataEntitySerializerOption out = new DataEntitySerializerOption();
		out.setIncludeDataEntityState(true);
		DataEntityDeserializerOption in = new DataEntityDeserializerOption();
		in.setIncludeDataEntityState(true);
		@SuppressWarnings("unchecked")
		Map<String, Object> json = SerializationUtils.fromJsonString(DataEntitySerializer.serializerToString(obj, out), Map.class);
		DynamicObject copy = (DynamicObject) DataEntitySerializer.convertMapToDataEntity(bill, json, in);
		assertTrue(copy.getDataEntityState().getFromDatabase());
		assertEquals(Arrays.asList("billno", "name"), propertyNames(bill.getDirtyProperties(copy, false)));
		assertEquals(7L, bill.getPkSnapshot(copy).Snapshots.get(0).Oids[0]);
		assertEquals("Widget", copy.getString("name"));

		// Marking the original as loaded again clears the dirty and removed flags but keeps the
		// snapshot object it was given.
		bill.setFromDatabase(obj);
		assertTrue(state.getFromDatabase());
		assertFalse(state.getDataEntityDirty());
		assertNull(state.getRemovedItems());
		assertSame(snapshot, bill.getPkSnapshot(obj).Snapshots.get(0));
	}

	/**
	 * Collects property names in list order so they can be compared with expected lists.
	 */
	private static List<String> propertyNames(List<IDataEntityProperty> ps) {
		List<String> names = new ArrayList<>();
		ps.forEach(p -> names.add(p.getName()));
		return names;
	}
}
