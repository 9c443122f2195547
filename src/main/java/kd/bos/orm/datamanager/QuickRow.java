package kd.bos.orm.datamanager;

/**
 * One read row; Values is indexed by the column index of the table's columns.
 */
public class QuickRow {
	public Object[] Values;

	/**
	 * The array is kept as given, not copied.
	 */
	public QuickRow(Object[] values) {
		Values = values;
	}
}
