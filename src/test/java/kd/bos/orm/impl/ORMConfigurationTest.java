/*
 * Builds a small in-memory metadata tree and tests ORMConfiguration against it. The tree holds a
 * bill with a material reference, a multi-basedata tags collection and an entry that nests a
 * sub-entry. The tests check how dotted entity paths resolve through a name cache, how types and
 * properties are classified, and how the entity-type caches are layered. Tables are only named by
 * alias, and no database is touched.
 */
package kd.bos.orm.impl;

import static demo.DemoTypes.add;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleTextProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.EntityNotExistsException;

class ORMConfigurationTest {
	/**
	 * Gives a type its table alias and a Long primary key id in column fid, then returns the same
	 * instance so the field initialisers can use it directly.
	 */
	private static DynamicObjectType type(DynamicObjectType t, String alias) {
		t.setAlias(alias);
		add(t, "id", Long.class, "fid").setPrimaryKey(true);
		return t;
	}

	private final DynamicObjectType material = type(new DynamicObjectType("cfg_material"), "t_cfg_material");
	private final DynamicObjectType bill = type(new DynamicObjectType("cfg_bill"), "t_cfg_bill");
	private final EntryType entry = (EntryType) type(new EntryType("entry"), "t_cfg_entry");
	private final EntryType sub = (EntryType) type(new EntryType("sub"), "t_cfg_sub");
	private final DynamicObjectType tags = type(new DynamicObjectType("tags"), "t_cfg_tags");

	/**
	 * Wiring happens here, after all five types exist: tags refers to material through
	 * fbasedataid, entry nests sub, and bill holds name, material, tags and entry.
	 */
	ORMConfigurationTest() {
		DynamicLocaleTextProperty name = new DynamicLocaleTextProperty("name");
		name.setAlias("fname");
		bill.registerSimpleProperty(name);
		bill.getProperties().add(new DynamicComplexProperty("material", material));
		tags.getProperties().add(new DynamicComplexProperty("fbasedataid", material));
		bill.getProperties().add(new DynamicCollectionProperty("tags", tags));
		entry.getProperties().add(new EntryProp("sub", sub));
		bill.getProperties().add(new EntryProp("entry", entry));
	}

	@Test
	void resolvesNamesAndPaths() {
		Map<String, IDataEntityType> cache = new HashMap<>();
		cache.put("cfg_bill", bill);
		// The root name is matched regardless of case and found in the cache as cfg_bill; each
		// later segment walks one property, so Entry leads to the entry type and sub to the
		// sub-entry.
		assertSame(sub, ORMConfiguration.innerGetDataEntityType("CFG_BILL.Entry.sub", cache));
		assertSame(material, ORMConfiguration.innerGetDataEntityType("cfg_bill.material", cache));
		assertSame(material, cache.get("cfg_material"), "a reference target becomes resolvable by name");
		// A simple property ends the path without a type, so the result is null rather than an
		// exception.
		assertNull(ORMConfiguration.innerGetDataEntityType("cfg_bill.name", cache));
		// An unknown root entity throws instead.
		assertThrows(EntityNotExistsException.class, () -> ORMConfiguration.innerGetDataEntityType("cfg_none.entry", cache));
		// Registering a type makes it resolvable even from an empty cache.
		ORMConfiguration.registerDataEntityType("cfg_registered", bill);
		assertSame(entry, ORMConfiguration.innerGetDataEntityType("cfg_registered.entry", new HashMap<>()));
	}

	@Test
	void classifiesTypesAndProperties() {
		assertTrue(ORMConfiguration.isEntryEntityType(entry) && ORMConfiguration.isEntryEntityType(sub));
		assertTrue(ORMConfiguration.isSubEntityType(sub));
		assertFalse(ORMConfiguration.isSubEntityType(entry) || ORMConfiguration.isEntryEntityType(bill));
		assertTrue(ORMConfiguration.isMulBasedata(tags) && ORMConfiguration.isMulBasedataProp(bill.getProperties().get("tags")));
		assertFalse(ORMConfiguration.isMulBasedata(entry) || ORMConfiguration.isMulBasedataProp(bill.getProperties().get("entry")));
		assertTrue(ORMConfiguration.isEntryProPropertyType(bill.getProperties().get("entry")));
		assertTrue(ORMConfiguration.isBasedata(material));
		assertFalse(ORMConfiguration.isBasedata(entry));
		assertTrue(ORMConfiguration.isMultiLangPropertyType(bill.getProperties().get("name")));
		assertTrue(ORMConfiguration.isGLPropertyType(bill, "name"));
		// The constructor never adds multilanguagetext; the test expects registering the locale
		// text property name to have created this collection on bill.
		IDataEntityType locale = ((DynamicCollectionProperty) bill.getProperties().get("multilanguagetext")).getItemType();
		assertTrue(ORMConfiguration.isMultiLangDataEntityType(locale));
		assertFalse(ORMConfiguration.isMultiLangDataEntityType(entry) || ORMConfiguration.isMulBasedataProp(bill.getProperties().get("multilanguagetext")));
	}

	@Test
	void cacheLayersInstanceOverThread() {
		Map<String, IDataEntityType> thread = new HashMap<>();
		// Both maps share one thread-level map, and each also keeps its own instance layer; keys
		// match regardless of case.
		ORMEntityTypeCacheMap a = new ORMEntityTypeCacheMap(thread, System.nanoTime(), "t");
		ORMEntityTypeCacheMap b = new ORMEntityTypeCacheMap(thread, System.nanoTime(), "t");
		a.put("Cfg_Bill", bill);
		b.putInstanceCache("CFG_BILL", material);
		assertSame(bill, a.get("cfg_bill"));
		// The instance entry in b hides the thread entry that a still sees.
		assertSame(material, b.get("cfg_bill"));
		// A put on b goes to the shared layer and also replaces the instance entry in b, since
		// both maps now return entry.
		b.put("cfg_bill", entry);
		assertSame(entry, a.get("CFG_BILL"));
		assertSame(entry, b.get("cfg_bill"));
	}
}
