/*
 * Turns a filter's IN value into an array of its distinct elements, and passes value-size counting
 * on to the ORM helper.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.impl.ORMUtil;

/**
 * Helpers on filter values.
 */
public class QFilterUtil {
	private QFilterUtil() {
	}

	/** The values of an array, collection, iterable or single value, without duplicates, in order. */
	public static Object[] getWithoutDuplicateInValues(Object value) {
		// A LinkedHashSet keeps each equal element once, at its first position, so [3, 1, 3]
		// yields [3, 1].
		Set<Object> set = new LinkedHashSet<>();
		if (value == null) {
			// Null yields an empty array, not an array holding one null.
			return new Object[0];
		} else if (value.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				set.add(Array.get(value, i));
			}
		} else if (value instanceof Collection) {
			set.addAll((Collection<?>) value);
		} else if (value instanceof Iterable) {
			for (Object v : (Iterable<?>) value) {
				set.add(v);
			}
		} else {
			Collections.addAll(set, value);
		}
		return set.toArray();
	}

	public static int getValueSize(Object value) {
		return ORMUtil.getValueSize(value);
	}
}
