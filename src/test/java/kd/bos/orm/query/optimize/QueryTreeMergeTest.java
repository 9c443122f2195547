package kd.bos.orm.query.optimize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import demo.DemoTypes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.util.ConfigurationUtil;

/** The query tree of a bill whose material lives on another route, merged when both share a database. */
class QueryTreeMergeTest {
	private static final String ROUTE_URL = "db.route.qm_m.url";

	private static DynamicSimpleProperty prop(DynamicObjectType t, String name, Class<?> type, String alias) {
		DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
		p.setAlias(alias);
		t.registerSimpleProperty(p);
		return p;
	}

	@BeforeAll
	static void types() {
		RequestContext.set(new RequestContext("t1", "a1"));
		DynamicObjectType material = new DynamicObjectType("qm_material");
		material.setAlias("t_qm_material");
		material.setDBRouteKey("qm_m");
		prop(material, "id", Long.class, "fid").setPrimaryKey(true);
		prop(material, "number", String.class, "fnumber");
		DynamicObjectType bill = new DynamicObjectType("qm_bill");
		bill.setAlias("t_qm_bill");
		bill.setDBRouteKey("qm_b");
		prop(bill, "id", Long.class, "fid").setPrimaryKey(true);
		prop(bill, "billno", String.class, "fbillno");
		EntryType entry = new EntryType("entry");
		entry.setAlias("t_qm_entry");
		prop(entry, "id", Long.class, "fentryid").setPrimaryKey(true);
		entry.getProperties().add(new DynamicComplexProperty("material", material));
		prop(entry, "material_id", Long.class, "fmaterialid");
		bill.getProperties().add(new EntryProp("entry", entry));
		ORMConfiguration.registerDataEntityType("qm_material", material);
		ORMConfiguration.registerDataEntityType("qm_bill", bill);
	}

	@AfterAll
	static void route() {
		ConfigurationUtil.set(ROUTE_URL, null);
	}

	private static QueryTreeNode mergedTree(String materialDatabaseUrl) {
		ConfigurationUtil.set(ROUTE_URL, materialDatabaseUrl);
		MultiQuery mq = new ORMImpl().$createMultiQuery("qm_bill", "billno,entry.material.number", null);
		QueryTreeNode root = QueryTreeNode.create(mq.getQueries());
		assertEquals(1, root.getChildren().size());
		assertEquals("qm_bill.entry.material", root.getChildren().get(0).getQuery().getFullObjName());
		QueryUtils.tryMergeQuery(root, mq.getQueries()[0].getAllCtx(), true);
		return root;
	}

	@Test
	void childMergesIntoParentOnlyOnASharedDatabase() {
		assertFalse(mergedTree(DemoTypes.secondDatabaseUrl()).isLeaf());
		QueryTreeNode root = mergedTree(ConfigurationUtil.getString("db.url", "jdbc:postgresql://localhost:5432/orm"));
		assertTrue(root.isLeaf());
		assertTrue(Arrays.asList(root.getQuery().getSelectFieldAlias()).contains("entry.material.number"), Arrays.toString(root.getQuery().getSelectFieldAlias()));
		assertTrue(root.getQuery().getSql().contains("t_qm_material"));
	}
}
