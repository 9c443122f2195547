/*
 * Compiles QFilter trees to SQL through a QContext built over the demo bill and material types. It
 * checks the rendered text, the bind values in order, and the joins the context records while
 * compiling.
 */
package kd.bos.orm.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.DemoTypes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.PropertyField;

/** Compiling filters against a query context: SQL shape, bind values, registered joins. */
class QFilterSqlTest {
	private QContext ctx;

	/**
	 * A fresh request context and QContext for each test keep the join list starting empty, which
	 * the join-count assertions depend on.
	 */
	@BeforeEach
	void setUp() {
		RequestContext.set(new RequestContext("t1", "a1"));
		DynamicObjectType material = DemoTypes.material(DemoTypes.ROUTE), bill = DemoTypes.bill(material);
		HashMap<String, IDataEntityType> cache = new HashMap<>();
		cache.put("demo_material", material);
		cache.put("demo_bill", bill);
		ctx = new QContext(bill, "demo_bill", new PropertyField[0], cache, new ORMHint(), null, false, new HashMap<>(), null);
	}

	private QParameter sql(QFilter f) {
		return f.toQParameter(ctx);
	}

	@Test
	void conditionsRenderWithBindValuesAndGroups() {
		QFilter f = new QFilter("billno", "=", "B1").and(new QFilter("entryentity.qty", ">", 2).or("entryentity.qty", "is null", null));
		QParameter qp = sql(f);
		// The root table gets alias A and the entry table gets B; each condition is wrapped in
		// parentheses and its values become placeholders.
		assertEquals("(A.fbillno = ?) AND ((B.fqty > ?) OR (B.fqty IS NULL))", qp.getSql());
		assertArrayEquals(new Object[] {"B1", 2}, qp.getParameters());
		// the entry table got joined while compiling
		assertEquals(1, ctx.getJoinTableList().size());
		assertEquals("t_demo_billentry", ctx.getJoinTableList().get(0).getTable());

		// Duplicate values in an IN list are bound once, and an array used with = also renders as
		// IN.
		qp = sql(new QFilter("id", "in", Arrays.asList(3L, 4L, 3L)).and("id", "=", new Object[] {5L}));
		assertEquals("(A.fid IN (?,?)) AND (A.fid IN (?))", qp.getSql());
		assertArrayEquals(new Object[] {3L, 4L, 5L}, qp.getParameters());
		assertEquals("(A.fid NOT IN (?))", sql(new QFilter("id", "not in", 1L)).getSql());
		assertEquals("(A.fbillno IS NOT NULL)", sql(new QFilter("billno", "!=", null)).getSql());
		// An empty value is compared through the trimmed text form, with null counted as empty.
		assertEquals("(COALESCE(TRIM(CAST(A.fbillno AS VARCHAR)),'')='')", sql(new QFilter("billno", "=", new QEmptyValue())).getSql());
		assertEquals("(upper(A.fbillno) = A.fbillno)", sql(QFilter.of("upper(billno) = billno")).getSql());
	}

	@Test
	void sentinelsEmptyInAndMasking() {
		// An empty IN list can match nothing and renders as 1!=1; an empty NOT IN matches
		// everything and renders as 1=1, with no parameters.
		assertEquals("1!=1", sql(new QFilter("id", "in", Collections.emptyList())).getSql());
		assertEquals("1=1", sql(new QFilter("id", "not in", new Object[0])).getSql());
		// A condition on the literal 1 stays a plain sentinel with no bind value.
		QFilter f = new QFilter("billno", "=", "x").and(new QFilter("1", "!=", 1));
		assertEquals("(A.fbillno = ?) AND 1!=1", sql(f).getSql());
		f.maskCurrent();
		QParameter qp = sql(f);
		// Masking replaces the head with 1=1 and drops its bind value, leaving the nested sentinel
		// as it was.
		assertEquals("1=1 AND 1!=1", qp.getSql());
		assertEquals(0, qp.getParameters().length);
	}

	@Test
	void joinFiltersRegisterTheirJoin() {
		// A join filter maps both sides to their columns, and compiling it adds the material table
		// to the context as an inner join.
		QFilter join = QFilter.join("entryentity.material_id", "demo_material.id", null, ORMHint.JoinHint.INNER, true);
		assertEquals("demo_material", join.getJoinEntityPath());
		assertEquals("(B.fmaterialid = C.fid)", sql(join).getSql());
		JoinTableInfo jti = ctx.getJoinTableList().get(ctx.getJoinTableList().size() - 1);
		assertEquals("t_demo_material", jti.getTable());
		assertEquals(ORMHint.JoinHint.INNER, jti.getJoin());
		assertTrue(ctx.isInnerJoinEntityItem(jti.getEntityItem()));
	}
}
