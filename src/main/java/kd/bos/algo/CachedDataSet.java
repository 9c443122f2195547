package kd.bos.algo;

import java.util.Iterator;

/**
 * Rows kept for paging: any window of them can be read again.
 */
public interface CachedDataSet {
	Iterator<Row> iterator(int begin, int length);

	RowMeta getRowMeta();
}
