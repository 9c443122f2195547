/*
 * Turns one table's row values into SqlTask statements for insert, update and delete, with every
 * value bound as a parameter. There is one statement per table group: the main table plus the
 * tables named table_group. A second delete runs statements at once for whole entities, from the
 * root down through the child tables. Task levels set the order: deletes run at -10 minus the
 * table level, updates at 0, and inserts at twice the level or one less.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.ConfigurationUtil;

/**
 * Builds the insert, update and delete statements of entity tables; values are bound.
 */
public final class CRUDHelper {
	private CRUDHelper() {
	}

	/** One INSERT per table group of the row. */
	public static Collection<SqlTask> insert(DBRoute route, DbMetadataTable table, IColumnValuePair[] inputValues,
			IColumnValuePair[] outputValues, IColumnValuePair oid) {
		// The row holds defaults, the key and the given values by column index, and every group's
		// parameters are read from this one row.
		Object[] row = BatchInsertData.toRow(table, inputValues, oid);
		int level = getTableLevel(table);
		List<SqlTask> tasks = new ArrayList<>();
		for (Tuple<String, DbMetadataColumn[]> g : table.getColumnsByTableGroup()) {
			List<DbMetadataColumn> columns = new ArrayList<>(Arrays.asList(g.item2));
			// Only group tables of a child table get the parent key column appended, and only
			// while the setting is on.
			if (getExTableHaveRelitionField() && table.getParentRelation() != null && StringUtils.isNotBlank(g.item1)) {
				columns.add(table.getParentRelation().getChildColumn());
			}
			StringBuilder names = new StringBuilder(), marks = new StringBuilder();
			List<kd.bos.db.SqlParameter> params = new ArrayList<>();
			for (DbMetadataColumn c : columns) {
				names.append(names.length() == 0 ? "" : ",").append(c.getName());
				marks.append(marks.length() == 0 ? "?" : ",?");
				// Each column adds its own parameter taken from the row, so names, marks and
				// params stay in the same column order.
				c.addSqlParameter(params, row);
			}
			// Level example: a root table (level 1) inserts its main table at 1 and its groups at
			// 2, while a child (level 2) uses 3 and 4. Parents therefore go before children, and
			// main tables before their groups.
			tasks.add(new SqlTask(route, "/*ORM*/ INSERT INTO " + getTableNameWithGroup(table.getName(), g.item1) + "(" + names
					+ ") VALUES (" + marks + ")", params.toArray(), level * 2 - (StringUtils.isBlank(g.item1) ? 1 : 0)));
		}
		return tasks;
	}

	/** One UPDATE by key per table group with changed columns; with a version, only that version. */
	public static Collection<SqlTask> update(DBRoute route, DbMetadataTable table, IColumnValuePair[] inputValues,
			IColumnValuePair oid, IColumnValuePair originalVersion) {
		Map<String, List<IColumnValuePair>> groups = new LinkedHashMap<>();
		for (IColumnValuePair v : inputValues) {
			// Groups keep first-seen order, and empty inputValues produce no statement at all.
			groups.computeIfAbsent(v.getColumn().getTableGroup(), g -> new ArrayList<>()).add(v);
		}
		DbMetadataColumn pk = table.getPrimaryKey();
		List<SqlTask> tasks = new ArrayList<>();
		for (Map.Entry<String, List<IColumnValuePair>> g : groups.entrySet()) {
			StringBuilder sql = new StringBuilder("/*ORM*/ UPDATE ").append(getTableNameWithGroup(table.getName(), g.getKey())).append(" SET ");
			List<Object> params = new ArrayList<>();
			for (IColumnValuePair v : g.getValue()) {
				sql.append(params.isEmpty() ? "" : ",").append(v.getColumn().getName()).append("=?");
				params.add(param(v.getColumn(), v.getValue()));
			}
			sql.append(" WHERE ").append(pk.getName()).append("=?");
			params.add(param(pk, oid.getValue()));
			// Only the main-table statement checks the original version. For example, UPDATE t SET
			// a=? WHERE id=? AND ver=? checks it, but UPDATE t_x SET b=? WHERE id=? does not.
			if (originalVersion != null && StringUtils.isBlank(g.getKey())) {
				sql.append(" AND ").append(originalVersion.getColumn().getName()).append("=?");
				params.add(param(originalVersion.getColumn(), originalVersion.getValue()));
			}
			tasks.add(new SqlTask(route, sql.toString(), params.toArray(), 0));
		}
		return tasks;
	}

	private static kd.bos.db.SqlParameter param(DbMetadataColumn c, Object value) {
		return new kd.bos.db.SqlParameter(c.getName(), c.getDbType(), value);
	}

	/**
	 * Deletes of the rows with these keys from the table and its group tables, to run before the
	 * inserts (deeper tables first). Row versions are not checked: the tables carry none.
	 */
	public static List<SqlTask> delete(DBRoute route, DbMetadataTable table, Object[] oids, Object[] originalVersions) {
		List<SqlTask> tasks = new ArrayList<>();
		if (oids == null || oids.length == 0) {
			return tasks;
		}
		// There is one mark per key, so three keys give (?,?,?), and the same key values bind to
		// each group's statement.
		String in = marks(oids.length);
		for (Tuple<String, DbMetadataColumn[]> g : table.getColumnsByTableGroup()) {
			tasks.add(new SqlTask(route, "/*ORM*/ DELETE FROM " + getTableNameWithGroup(table.getName(), g.item1) + " WHERE "
					+ table.getPrimaryKey().getName() + " IN " + in, pkValues(oids), -10 - getTableLevel(table)));
		}
		return tasks;
	}

	/**
	 * Deletes at once the entities with these root keys: the rows of every table (children first,
	 * group tables before their main table); gives the number of root rows deleted.
	 */
	public static int delete(DBRoute route, List<DbMetadataTable> tables, DbMetadataTable rootTable, Object[] rootOids) {
		if (rootOids == null || rootOids.length == 0) {
			return 0;
		}
		Object[] keys = pkValues(rootOids);
		int count = 0;
		// Walks the tables backwards, so it relies on the list placing parents before children.
		for (int i = tables.size() - 1; i >= 0; i--) {
			DbMetadataTable t = tables.get(i);
			String where = rowsOf(t, rootTable, marks(keys.length));
			if (where == null) {
				continue;
			}
			List<Tuple<String, DbMetadataColumn[]>> groups = t.getColumnsByTableGroup();
			// Group tables go before the main table because their condition selects keys from the
			// main table, which would find nothing once its rows were gone.
			for (int j = groups.size() - 1; j >= 0; j--) {
				String group = groups.get(j).item1;
				String pk = t.getPrimaryKey().getName();
				String sql = StringUtils.isBlank(group) ? "DELETE FROM " + t.getName() + " WHERE " + where
						: "DELETE FROM " + getTableNameWithGroup(t.getName(), group) + " WHERE " + pk + " IN (SELECT " + pk + " FROM "
								+ t.getName() + " WHERE " + where + ")";
				// Every statement has exactly keys.length marks, since the nested subqueries carry
				// only one IN list, so the same keys array binds to each statement.
				int n = DB.execute(route, "/*ORM*/ " + sql, keys);
				// Only the root's main-table delete counts toward the result.
				if (t == rootTable && StringUtils.isBlank(group)) {
					count = n;
				}
			}
		}
		return count;
	}

	/** The condition on table t's rows that belong to the root keys; null if t is not under root. */
	private static String rowsOf(DbMetadataTable t, DbMetadataTable root, String keys) {
		// Example: for grandchild T2 under T1 under the root, the result is pid2 IN (SELECT id
		// FROM T1 WHERE pid IN (?,?)). A table whose parents never reach the root gives null and
		// is skipped.
		if (t == root) {
			return t.getPrimaryKey().getName() + " IN " + keys;
		}
		if (t.getParentRelation() == null) {
			return null;
		}
		DbMetadataTable parent = t.getParentRelation().getParentTable();
		String parentKeys = parent == root ? keys : parentKeys(parent, root, keys);
		return parentKeys == null ? null : t.getParentRelation().getChildColumn().getName() + " IN " + parentKeys;
	}

	private static String parentKeys(DbMetadataTable parent, DbMetadataTable root, String keys) {
		String where = rowsOf(parent, root, keys);
		return where == null ? null : "(SELECT " + parent.getPrimaryKey().getName() + " FROM " + parent.getName() + " WHERE " + where + ")";
	}

	private static String marks(int n) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(')').toString();
	}

	/**
	 * Callers may pass loaded objects or raw keys, and objects are replaced by their key value.
	 */
	private static Object[] pkValues(Object[] oids) {
		Object[] keys = new Object[oids.length];
		for (int i = 0; i < oids.length; i++) {
			keys[i] = oids[i] instanceof DynamicObject ? ((DynamicObject) oids[i]).getPkValue() : oids[i];
		}
		return keys;
	}

	/** 1 for a root table, one more per parent. */
	public static int getTableLevel(DbMetadataTable table) {
		// Example: a grandchild of a root table is at level 3.
		int level = 1;
		for (DbMetadataTable t = table; t.getParentRelation() != null; t = t.getParentRelation().getParentTable()) {
			level++;
		}
		return level;
	}

	/** Group tables of child tables also hold the parent key column (orm.extable.haverelitionfield). */
	public static boolean getExTableHaveRelitionField() {
		return ConfigurationUtil.getBoolean("orm.extable.haverelitionfield", true);
	}

	public static String getTableNameWithGroup(String tableName, String groupName) {
		// Group x of table t is t_x, and a blank group means the table itself.
		return StringUtils.isBlank(groupName) ? tableName : tableName + "_" + groupName;
	}
}
