package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

/**
 * A table of an entity type; tables are compared by identity. Columns of a table group live in
 * the table "<table>_<group>", joined on the primary key.
 */
public class DbMetadataTable {
	private final String name;
	private final DataEntityTypeMap dataEntityTypeMap;
	private final List<DbMetadataColumn> columns = new ArrayList<>();
	private final DbMetadataTableCollection childTables = new DbMetadataTableCollection();
	DbMetadataColumn primaryKey;
	DbMetadataColumn seq;
	DbMetadataColumn localeColumn;
	DbMetadataRelation parentRelation;
	private List<Tuple<String, DbMetadataColumn[]>> columnsByTableGroup;

	DbMetadataTable(String name, DataEntityTypeMap dataEntityTypeMap) {
		this.name = name;
		this.dataEntityTypeMap = dataEntityTypeMap;
	}

	/** The column of that name and group, added at the end if missing. */
	DbMetadataColumn addColumn(String columnName, int dbType, String group, boolean enableNull) {
		// A null group means the main table. Groups are trimmed, so " a" and "a" are the same
		// group.
		String g = group == null ? "" : group.trim();
		for (DbMetadataColumn c : columns) {
			// When a column is asked for again, the existing one keeps its original type and
			// nullability.
			if (c.getName().equalsIgnoreCase(columnName) && g.equals(c.getTableGroup())) {
				return c;
			}
		}
		// Columns are only ever appended, so an index set here never changes.
		DbMetadataColumn c = new DbMetadataColumn(columnName, dbType, g, enableNull, this, columns.size());
		columns.add(c);
		return c;
	}

	void setParentRelation(DbMetadataRelation relation) {
		parentRelation = relation;
		// Registers this table with its parent, so child tables can be walked down from the root.
		relation.getParentTable().childTables.items.add(this);
	}

	/** Groups the columns: the main table first, then each group with the primary key first. */
	void complete() {
		Map<String, List<DbMetadataColumn>> groups = new LinkedHashMap<>();
		// The main group is placed first even when it has no columns.
		groups.put("", new ArrayList<>());
		for (DbMetadataColumn c : columns) {
			// Each new group starts with the primary key so its table can be joined back;
			// primaryKey must already be set. Example: pk, a, b(g), c(g) give "" [pk, a] and "g"
			// [pk, b, c].
			groups.computeIfAbsent(c.getTableGroup(), g -> new ArrayList<>(Collections.singletonList(primaryKey))).add(c);
		}
		List<Tuple<String, DbMetadataColumn[]>> result = new ArrayList<>();
		groups.forEach((g, cs) -> result.add(Tuple.create(g, cs.toArray(new DbMetadataColumn[0]))));
		columnsByTableGroup = Collections.unmodifiableList(result);
	}

	public String getName() {
		return name;
	}

	public DataEntityTypeMap getDataEntityTypeMap() {
		return dataEntityTypeMap;
	}

	public List<DbMetadataColumn> getColumns() {
		return Collections.unmodifiableList(columns);
	}

	public DbMetadataColumn getPrimaryKey() {
		return primaryKey;
	}

	/** The link to the parent table, null for the root table. */
	public DbMetadataRelation getParentRelation() {
		return parentRelation;
	}

	public DbMetadataTableCollection getChildTables() {
		return childTables;
	}

	/** The 1-based row number column of an entry table, else null. */
	public DbMetadataColumn getSeq() {
		return seq;
	}

	public DbMetadataColumn getLocaleColumn() {
		return localeColumn;
	}

	public boolean isLocale() {
		return localeColumn != null;
	}

	/** An entry table whose parent is itself an entry table. */
	public boolean isSubEntry() {
		// True for a numbered entry whose parent table is itself numbered, that is, an entry of an
		// entry.
		return seq != null && parentRelation != null && parentRelation.getParentTable().getSeq() != null;
	}

	public List<String> getSortColumns() {
		// Rows are ordered by seq; null means no ordering is requested.
		return seq == null ? null : Collections.singletonList(seq.getName());
	}

	public List<Tuple<String, DbMetadataColumn[]>> getColumnsByTableGroup() {
		// Null until complete has run.
		return columnsByTableGroup;
	}

	@Override
	public String toString() {
		return name;
	}
}
