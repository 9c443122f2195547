/*
 * Tests how AggregateFuncs parses aggregate expressions into lower-case function names, fields,
 * generated aliases and optional user aliases, and how it rejects a function it does not support.
 */
package kd.bos.orm.dataentity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;

class AggregateFuncsTest {
	@Test
	void parsesFunctionsFieldsAndAliases() {
		AggregateFuncs funcs = new AggregateFuncs("SUM(entry.qty) total", "count(id)", "sum(entryentity.material.price)");
		assertArrayEquals(new String[] { "sum", "count", "sum" }, funcs.getFuncs());
		assertArrayEquals(new String[] { "entry.qty", "id", "entryentity.material.price" }, funcs.getFields());
		// an alias longer than 22 characters falls back to its position
		assertArrayEquals(new String[] { "sum_entry_qty", "count_id", "sum_alias_2" }, funcs.getAliasFields());
		assertArrayEquals(new String[] { "total", null, null }, funcs.getCustomerAlias());
	}

	@Test
	void unsupportedFunctionFails() {
		// The error message has to quote the rejected expression.
		KDException e = assertThrows(KDException.class, () -> new AggregateFuncs("max(qty)"));
		assertTrue(e.getMessage().contains("max(qty)"), e.getMessage());
	}
}
