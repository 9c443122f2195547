/*
 * Checks that an in-memory data set can be copied, sorted, made distinct and sliced, and that
 * reading the copies leaves the original's rows unread.
 */
package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataSetTest {
	/**
	 * Reads rows until none remain; asking for "ID" on the field "id" relies on field names
	 * matching regardless of case.
	 */
	private static List<Long> ids(DataSet ds) {
		List<Long> ids = new ArrayList<>();
		while (ds.hasNext()) {
			ids.add(ds.next().getLong("ID"));
		}
		return ids;
	}

	@Test
	void rangeOrderByAndDistinctOfCopies() {
		RowMeta meta = new RowMeta(new Field[] { new Field("id", DataType.LongType), new Field("Name", DataType.StringType) });
		DataSet ds = Algo.create("test").createDataSet(Arrays.asList(new Object[] { 3L, "c" }, new Object[] { 1L, "a" },
				new Object[] { 2L, null }, new Object[] { 1L, "a" }), meta);
		// Descending name puts the null name first, then c, a, a; the space before " ID" is
		// tolerated.
		assertEquals(Arrays.asList(2L, 3L, 1L, 1L), ids(ds.copy().orderBy(new String[] { "name desc", " ID asc" })));
		assertEquals(Arrays.asList(3L, 1L, 2L), ids(ds.copy().distinct()));
		// range(1, 2) starts at row index 1 and takes two rows, ids 1 and 2 of the unread
		// original.
		assertEquals(Arrays.asList(1L, 2L), ids(ds.range(1, 2)));
	}
}
