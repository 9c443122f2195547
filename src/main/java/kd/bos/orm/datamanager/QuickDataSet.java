package kd.bos.orm.datamanager;

import java.util.ArrayList;

import kd.bos.dataentity.exception.ORMDesignException;

/**
 * The rows read for each table of an entity type, in table order.
 */
public class QuickDataSet {
	/** The tables, also found by table name. */
	public static class QuickDataTableCollection extends ArrayList<QuickDataTable> {
		private static final long serialVersionUID = 1L;

		/**
		 * Matches case-insensitively and gives the first table of that name, or null.
		 */
		public QuickDataTable get(String tableName) {
			for (QuickDataTable t : this) {
				if (t.Schema.getName().equalsIgnoreCase(tableName)) {
					return t;
				}
			}
			return null;
		}
	}

	public final QuickDataTableCollection Tables = new QuickDataTableCollection();

	public int findIndex(QuickDataTable table) {
		for (int i = 0; i < Tables.size(); i++) {
			// Tables are matched by identity, not name. A table missing from the set throws rather
			// than giving -1.
			if (Tables.get(i) == table) {
				return i;
			}
		}
		throw new ORMDesignException("??????", "table " + table.Schema.getName() + " is not in the data set");
	}
}
