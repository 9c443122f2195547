/*
 * Checks how the material references of bills read through the data manager are filled in, either
 * by the uncached LoadReferenceObjectManager or by its cached subclass. It also checks how the
 * basedata cache is filled, invalidated by saves and deletes, bypassed by the limit and disable
 * switches, and shared through a BasedataRefShareStrategy. Before each test the tables are
 * recreated, the material cache is emptied, and M001, M002 and bill B1 (rows M001, M002, M001) are
 * saved. renameInDatabase changes the numbers with plain SQL, which lets a cached read be told
 * apart from a database read.
 */
package kd.bos.orm;

import static demo.DemoTypes.newBill;
import static demo.DemoTypes.newMaterial;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.DemoTypes;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.LoadReferenceObjectManager;
import kd.bos.orm.datamanager.refstrategy.BasedataRefShareStrategy;
import kd.bos.util.ConfigurationUtil;

/** The materials referenced by loaded bills are filled in, cached and invalidated. */
class ReferenceJobsTest {
	/**
	 * Static so that ShareFull, which the ORM creates from its class name, can return this same
	 * material type.
	 */
	static final DynamicObjectType material = DemoTypes.material(DemoTypes.ROUTE), bill = DemoTypes.bill(material);
	ORM orm;
	DynamicObject m1, m2;
	Object billId;

	/** Shares the full material type's cache with every basedata type. */
	public static class ShareFull implements BasedataRefShareStrategy {
		@Override
		public IDataEntityType getShareRefDT(IDataEntityType dt) {
			// Returns the full material type whatever type is asked about, so every basedata type
			// reads and fills the cache of the full type.
			return material;
		}
	}

	@BeforeEach
	void setUp() throws Exception {
		RequestContext.set(new RequestContext("t", "a"));
		DemoTypes.createTables(DemoTypes.ROUTE);
		// Empties the material cache so that no test sees materials cached by an earlier one.
		new DataEntityCacheManager(material).removeByDt();
		orm = DemoTypes.newOrm(material, bill);
		m1 = newMaterial(orm, "M001", "螺栓", "Bolt");
		m2 = newMaterial(orm, "M002", "螺母", "Nut");
		orm.save(new DynamicObject[] { m1, m2 });
		DynamicObject b = newBill(orm, "B1", m1, 1, m2, 1, m1, 1);
		orm.save(b);
		billId = b.getPkValue();
	}

	/** Reads the bill through the data manager, fills its references and gives its entry rows. */
	private DynamicObjectCollection load(DynamicObjectType billType, boolean cached) {
		return load(billType, cached ? new CachedLoadReferenceObjectManager(billType, false) : new LoadReferenceObjectManager(billType, false));
	}

	private DynamicObjectCollection load(DynamicObjectType billType, LoadReferenceObjectManager manager) {
		// read gives bills whose references are still unfilled; Load fills them in place in the
		// same array.
		Object[] bills = DataManagerUtils.getDataManager(billType).read(new Object[] { billId });
		manager.Load(bills);
		return (DynamicObjectCollection) ((DynamicObject) bills[0]).get("entryentity");
	}

	private String numbers(DynamicObjectType billType) {
		StringBuilder sb = new StringBuilder();
		for (DynamicObject row : load(billType, true)) {
			DynamicObject m = (DynamicObject) row.get("material");
			// A material that can't be loaded leaves the reference null, which is printed as
			// "null".
			sb.append(m == null ? null : m.get("number")).append(' ');
		}
		return sb.toString().trim();
	}

	private static void renameInDatabase(String suffix) {
		// Appends the suffix to every stored number without going through the ORM, so no cache
		// entry is invalidated.
		DB.execute(DBRoute.of(DemoTypes.ROUTE), "update t_demo_material set fnumber = fnumber || ?", new Object[] { suffix });
	}

	@Test
	void fillsReferencesOfLoadedBills() {
		DynamicObjectCollection rows = load(bill, false);
		DynamicObject bolt = (DynamicObject) rows.get(0).get("material");
		assertEquals("M001", bolt.get("number"));
		assertEquals("M002", ((DynamicObject) rows.get(1).get("material")).get("number"));
		// Both rows that reference M001 get one shared instance.
		assertSame(bolt, rows.get(2).get("material"));
		assertEquals("M001 M002 M001", numbers(bill));
		renameInDatabase("x");
		assertEquals("M001 M002 M001", numbers(bill)); // served from the cache, not the database
		LoadReferenceObjectManager manager = new LoadReferenceObjectManager(bill, false);
		// A fresh uncached manager reads the renamed numbers from the database.
		load(bill, manager);
		assertEquals("M001x", ((DynamicObject) load(bill, manager).get(0).get("material")).get("number")); // a second Load of the same manager
	}

	@Test
	void cachesBasedataObjects() {
		DataEntityCacheManager cache = new DataEntityCacheManager(material);
		Object[] materials = DataManagerUtils.getDataManager(material).read(new Object[] { m1.getPkValue(), m2.getPkValue() });
		ConfigurationUtil.set("basedata.localcache.singlesize", "1"); // the distributed cache only
		try {
			cache.put(materials);
		} finally {
			ConfigurationUtil.set("basedata.localcache.singlesize", null);
		}
		// The distributed cache keeps each material as JSON, under the region "dataentity" and a
		// key built from the material type, with the primary key as the field.
		String json = (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dataentity", null)
				.get("a.demo_material", m1.getPkValue().toString());
		assertTrue(json.contains("\"M001\""), json);
		// Key 1L is not cached, so only m1 comes back.
		Map<Object, Object> got = cache.get(new Object[] { m1.getPkValue(), 1L });
		assertEquals(Collections.singleton(m1.getPkValue()), got.keySet());
		// Each get builds a new object from the cache and not the instance that was put.
		assertNotSame(materials[0], got.get(m1.getPkValue()));
		assertEquals("M001", ((DynamicObject) got.get(m1.getPkValue())).get("number"));
		// Removing m1 leaves m2's entry in place.
		cache.removeByPrimaryKey(m1.getPkValue());
		assertTrue(cache.get(new Object[] { m1.getPkValue() }).isEmpty());
		assertEquals(1, cache.get(new Object[] { m2.getPkValue() }).size());
	}

	@Test
	void savedOrDeletedMaterialIsSeenFresh() {
		assertEquals("M001 M002 M001", numbers(bill));
		DynamicObject bolt = new DynamicObject(material); // not loaded: no snapshot
		bolt.set("id", m1.getPkValue());
		bolt.set("number", "M009");
		// The update invalidates m1's cache entry, so both rows that reference it show M009.
		orm.update(new DynamicObject[] { bolt });
		assertEquals("M009 M002 M009", numbers(bill));
		// A loaded and saved material is invalidated in the same way.
		DynamicObject nut = (DynamicObject) DataManagerUtils.getDataManager(material).read(m2.getPkValue());
		nut.set("number", "M008");
		orm.save(nut);
		assertEquals("M009 M008 M009", numbers(bill));
		// After the delete the second row's reference can't be loaded and stays null.
		orm.delete("demo_material", m2.getPkValue());
		assertEquals("M009 null M009", numbers(bill));
	}

	@Test
	void limitFlowAndDisableSwitchKeepLoadsOutOfTheCache() {
		ConfigurationUtil.set("basedata.rediscache.limit", "1");
		ConfigurationUtil.set("basedata.rediscache.log", "true"); // switches the limit on
		try {
			// With the limit on, this load leaves the cache empty, so the next load after the
			// rename reads the database.
			numbers(bill);
			renameInDatabase("a");
			assertEquals("M001a M002a M001a", numbers(bill));
		} finally {
			ConfigurationUtil.set("basedata.rediscache.log", null);
			ConfigurationUtil.set("basedata.rediscache.limit", null);
		}
		// With the cache disabled, this load caches nothing either, so the load after rename "b"
		// still shows the database values.
		CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
		try {
			numbers(bill);
		} finally {
			CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
		}
		renameInDatabase("b");
		assertEquals("M001ab M002ab M001ab", numbers(bill));
	}

	/** The material table's number and id, in that order. */
	private static DynamicObjectType view(DynamicObjectType view) {
		// Maps a second type onto the same material table with only the number and key columns.
		view.setAlias("t_demo_material");
		view.setDBRouteKey(DemoTypes.ROUTE);
		DemoTypes.add(view, "number", String.class, "fnumber");
		DemoTypes.add(view, "id", Long.class, "fid").setPrimaryKey(true);
		return view;
	}

	@Test
	void shareStrategyFillsAndReadsTheFullTypesCache() {
		DynamicObjectType view = view(new DynamicObjectType("demo_material_view"));
		DynamicObjectType viewBill = DemoTypes.bill(view);
		// A copy of the view type whose cache type is NotShare.
		DynamicObjectType notSharedBill = DemoTypes.bill(view(new DynamicObjectType("demo_material_copy") {
			@Override
			public DataEntityCacheType getCacheType() {
				return DataEntityCacheType.NotShare;
			}
		}));
		// The strategy is looked up by class name from configuration and cleared in the finally
		// block.
		ConfigurationUtil.set("basedata.refshare.classname", ShareFull.class.getName());
		try {
			// Loading through the view type fills the full type's cache. After the rename, the
			// full type's bill still shows the old numbers, so its values came from that cache.
			assertEquals("M001 M002 M001", numbers(viewBill));
			renameInDatabase("x");
			assertEquals("M001 M002 M001", numbers(bill));
			// Objects read from the shared cache still carry the view type.
			assertSame(view, ((DynamicObject) load(viewBill, true).get(0).get("material")).getDataEntityType());
			assertEquals("M001 M002 M001", numbers(notSharedBill)); // copied from the full type's cache by name
		} finally {
			ConfigurationUtil.set("basedata.refshare.classname", null);
		}
	}
}
