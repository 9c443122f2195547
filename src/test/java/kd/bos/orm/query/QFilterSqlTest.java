package kd.bos.orm.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.PropertyField;

/** Compiling filters against a query context: SQL shape, bind values, registered joins. */
class QFilterSqlTest {
	private QContext ctx;

	private static DynamicSimpleProperty prop(DynamicObjectType t, String name, Class<?> type, String alias, boolean pk) {
		DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
		p.setAlias(alias);
		p.setPrimaryKey(pk);
		t.registerSimpleProperty(p);
		return p;
	}

	@BeforeEach
	void setUp() {
		RequestContext.set(new RequestContext("t1", "a1"));
		DynamicObjectType material = new DynamicObjectType("qf_material");
		material.setAlias("t_qf_material");
		prop(material, "id", Long.class, "fid", true);
		prop(material, "number", String.class, "fnumber", false);
		DynamicObjectType bill = new DynamicObjectType("qf_bill");
		bill.setAlias("t_qf_bill");
		prop(bill, "id", Long.class, "fid", true);
		prop(bill, "billno", String.class, "fbillno", false);
		EntryType entry = new EntryType("entry");
		entry.setAlias("t_qf_entry");
		prop(entry, "id", Long.class, "fentryid", true);
		prop(entry, "qty", BigDecimal.class, "fqty", false);
		entry.getProperties().add(new DynamicComplexProperty("material", material));
		prop(entry, "material_id", Long.class, "fmaterialid", false);
		bill.getProperties().add(new EntryProp("entry", entry));
		HashMap<String, IDataEntityType> cache = new HashMap<>();
		cache.put("qf_material", material);
		cache.put("qf_bill", bill);
		ctx = new QContext(bill, "qf_bill", new PropertyField[0], cache, new ORMHint(), null, false, new HashMap<>(), null);
	}

	private QParameter sql(QFilter f) {
		return f.toQParameter(ctx);
	}

	@Test
	void conditionsRenderWithBindValuesAndGroups() {
		QFilter f = new QFilter("billno", "=", "B1").and(new QFilter("entry.qty", ">", 2).or("entry.qty", "is null", null));
		QParameter qp = sql(f);
		assertEquals("(A.fbillno = ?) AND ((B.fqty > ?) OR (B.fqty IS NULL))", qp.getSql());
		assertArrayEquals(new Object[] {"B1", 2}, qp.getParameters());
		// the entry table got joined while compiling
		assertEquals(1, ctx.getJoinTableList().size());
		assertEquals("t_qf_entry", ctx.getJoinTableList().get(0).getTable());

		qp = sql(new QFilter("id", "in", Arrays.asList(3L, 4L, 3L)).and("id", "=", new Object[] {5L}));
		assertEquals("(A.fid IN (?,?)) AND (A.fid IN (?))", qp.getSql());
		assertArrayEquals(new Object[] {3L, 4L, 5L}, qp.getParameters());
		assertEquals("(A.fid NOT IN (?))", sql(new QFilter("id", "not in", 1L)).getSql());
		assertEquals("(A.fbillno IS NOT NULL)", sql(new QFilter("billno", "!=", null)).getSql());
		assertEquals("(COALESCE(TRIM(CAST(A.fbillno AS VARCHAR)),'')='')", sql(new QFilter("billno", "=", new QEmptyValue())).getSql());
		assertEquals("(upper(A.fbillno) = A.fbillno)", sql(QFilter.of("upper(billno) = billno")).getSql());
	}

	@Test
	void sentinelsEmptyInAndMasking() {
		assertEquals("1!=1", sql(new QFilter("id", "in", Collections.emptyList())).getSql());
		assertEquals("1=1", sql(new QFilter("id", "not in", new Object[0])).getSql());
		QFilter f = new QFilter("billno", "=", "x").and(new QFilter("1", "!=", 1));
		assertEquals("(A.fbillno = ?) AND 1!=1", sql(f).getSql());
		f.maskCurrent();
		QParameter qp = sql(f);
		assertEquals("1=1 AND 1!=1", qp.getSql());
		assertEquals(0, qp.getParameters().length);
	}

	@Test
	void joinFiltersRegisterTheirJoin() {
		QFilter join = QFilter.join("entry.material_id", "qf_material.id", null, ORMHint.JoinHint.INNER, true);
		assertEquals("qf_material", join.getJoinEntityPath());
		assertEquals("(B.fmaterialid = C.fid)", sql(join).getSql());
		JoinTableInfo jti = ctx.getJoinTableList().get(ctx.getJoinTableList().size() - 1);
		assertEquals("t_qf_material", jti.getTable());
		assertEquals(ORMHint.JoinHint.INNER, jti.getJoin());
		assertTrue(ctx.isInnerJoinEntityItem(jti.getEntityItem()));
	}
}
