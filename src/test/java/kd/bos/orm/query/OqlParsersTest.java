/*
 * Exercises the OQL text parsers and the structural operations on QFilter. Select lists parse into
 * PropertyField objects, whole statements into QInfo sections, and order-by items and where
 * clauses into their own objects, with where clauses built into QFilter trees that bind
 * parameters. createPropertyFields and createOrderInfos take the root entity name and put it in
 * front of each field's object path. The QFilter checks cover recombine, copy and masking.
 */
package kd.bos.orm.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.oql.g.expr.OrderBys;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.q.expr.QInfo;

class OqlParsersTest {
	@Test
	void selectListItemsAliasesAndWildcards() {
		List<PropertyField> fs = SelectFields.parseFrom(
				"id, entry.Qty q, count( distinct entry.id) c, 0 c0, * as a, creator.*, coalesce(name, 'a,b') AS nm, name n")
				.createPropertyFields("bill");
		assertEquals(8, fs.size());
		PropertyField id = fs.get(0), qty = fs.get(1), cnt = fs.get(2), zero = fs.get(3);
		// A bare property belongs to the root object, and its alias defaults to its name.
		assertEquals("bill", id.getFullObjectName());
		assertEquals("id", id.getAlias());
		assertFalse(qty.isExpress());
		// The last segment is the property name, with its case kept, and the rest extends the
		// object path: entry.Qty gives bill.entry and Qty.
		assertEquals("bill.entry", qty.getFullObjectName());
		assertEquals("Qty", qty.getName());
		assertEquals("q", qty.getAlias());
		assertEquals("entry.Qty", qty.getParentFullName());
		// A function call becomes an expression whose object path comes from the property it
		// reads; its keywords and its property paths are listed separately.
		assertTrue(cnt.isExpress());
		assertEquals("bill.entry", cnt.getFullObjectName());
		assertEquals("c", cnt.getAlias());
		assertEquals(Arrays.asList("count", "distinct"), cnt.getPropertySegExpress().getFullStringNames());
		assertEquals(Arrays.asList("entry.id"), cnt.getPropertySegExpress().getFullPropertyNames());
		assertEquals("0", zero.getName());
		assertEquals(DataType.IntegerType, zero.getPropertySegExpress().getLiteral().getDataType());
		// A bare star keeps an empty object path, while creator.* has no expression and takes its
		// full text as its alias.
		assertEquals("*", fs.get(4).getName());
		assertEquals("a", fs.get(4).getAlias());
		assertEquals("", fs.get(4).getFullObjectName());
		assertNull(fs.get(5).getPropertySegExpress());
		assertEquals("creator", fs.get(5).getFullObjectName());
		assertEquals("creator.*", fs.get(5).getAlias());
		// a comma inside quotes does not split
		assertEquals("nm", fs.get(6).getAlias());
		assertEquals("coalesce(name, 'a,b')", fs.get(6).getName());
		assertEquals("n", fs.get(7).getAlias());
	}

	@Test
	void statementSectionsAndOrderItems() {
		// Section keywords match in any case and with extra spaces, and neither a nested select
		// nor a quoted from ends the select or where section.
		QInfo q = QInfo.parse("select DISTINCT top 5 id, (select x from y) z FROM bill WHERE billno = ? AND name like 'a from b'"
				+ " group  by billno HAVING count(id) > ? Order By billno desc, entry.qty", true);
		assertTrue(q.isDistinct());
		assertEquals(5, q.getTop());
		assertEquals("bill", q.getEntityName());
		assertEquals("id, (select x from y) z", q.getSelectFields());
		assertEquals("billno = ? AND name like 'a from b'", q.getFilters());
		assertEquals("billno", q.getGroupBys());
		assertEquals("count(id) > ?", q.getHaving());
		assertTrue(q.isShouldSelectPK());
		// Without top, the value is -1.
		assertEquals(-1, QInfo.parse("select id from bill", false).getTop());
		assertThrows(IllegalArgumentException.class, () -> QInfo.parse("id from", false));

		List<OrderByInfo> obs = OrderBys.parseFrom(q.getOrderBys()).createOrderInfos("bill");
		assertEquals("billno desc", obs.get(0).toString());
		assertEquals("bill", obs.get(0).getFullObjectName());
		assertEquals("entry.qty", obs.get(1).toString());
		assertEquals("bill.entry", obs.get(1).getFullObjectName());
		// Replacing a single-property order item takes both the field name and the object path
		// from the new field.
		obs.get(1).replaceWhenOneProperty(new PropertyField("bill", "entry_id", null));
		assertEquals("entry_id", obs.get(1).toString());
		assertEquals("bill", obs.get(1).getFullObjectName());
	}

	@Test
	void conditionsKeepPrecedenceAndBindParameters() {
		WhereQFilters w = WhereQFilters.parseFrom("a = ? and (b > ? or c in (?, 2)) or not d is null and e.x = f.y");
		QFilter f = w.createQFilter(new Object[] {1, 2, 3, 4});
		// Only three placeholders exist, so the fourth value goes unused; in (?, 2) binds one
		// value and keeps the literal.
		assertEquals(3, w.usedParamCount());
		// not d is null is rewritten as d is not null, and AND binds tighter than OR, so the
		// trailing AND pair becomes one group.
		assertEquals("a = 1 AND (b > 2 OR c in (3,2)) OR (d is not null AND e.x = f.y)", f.toString());
		// The nest at index 3 compares two properties, e.x and f.y, so its value is an expression.
		assertTrue(f.getNests(true).get(3).getFilter().isExpressValue());
		// (a AND (b OR c)) OR (d AND e): only the head and the nests named true hold
		assertTrue(f.eval(x -> "a".equals(x.getProperty()) || "c".equals(x.getProperty())));
		assertFalse(f.eval(x -> "a".equals(x.getProperty()) || "d".equals(x.getProperty())));
		assertThrows(IllegalArgumentException.class, () -> w.createQFilter(new Object[] {1}));

		QFilter between = QFilter.of("qty not between ? and 5 and name <> 'x'", 1);
		// not between becomes an OR of the two outer comparisons, placed after the name condition.
		assertEquals("name <> 'x' AND (qty < 1 OR qty > 5)", between.toString());
		assertThrows(IllegalArgumentException.class, () -> QFilter.of("a = 1)"));
	}

	@Test
	void filterStructureRules() {
		// The operator is lower-cased and the spaces inside it are collapsed.
		assertEquals("not in", new QFilter("id", "NOT  IN", new int[0]).getCP());
		assertThrows(IllegalArgumentException.class, () -> new QFilter("id", "==", 1));

		QFilter root = new QFilter("a", "=", 1).and(new QFilter("b", "=", 2).or("c", "=", 3)).and("d", "=", 4);
		// all-AND chains split into groups; the OR group stays whole
		List<QFilter> groups = root.recombine();
		assertEquals(3, groups.size());
		assertTrue(groups.get(0).getNests(false).isEmpty());
		assertEquals("b = 2 OR c = 3", groups.get(1).toString());
		// getNests(true) also counts the c nest inside the OR group, which gives 3.
		assertEquals(3, root.getNests(true).size());

		QFilter copy = root.copy();
		// The copy is deep, so changing b in the copy leaves root as it was; maskCurrent then
		// turns only the copy's head into 1 = 1.
		copy.getNests(false).get(0).getFilter().__setValue(9);
		copy.maskCurrent();
		assertEquals("a = 1 AND (b = 2 OR c = 3) AND d = 4", root.toString());
		assertEquals("1 = 1 AND (b = 9 OR c = 3) AND d = 4", copy.toString());
		assertTrue(copy.__copy(false).getNests(false).isEmpty());
	}
}
