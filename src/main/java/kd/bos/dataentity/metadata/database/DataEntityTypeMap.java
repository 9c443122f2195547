package kd.bos.dataentity.metadata.database;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * The mapping of one entity type to its table: simple properties to columns, collections to child
 * tables. Built once per type and read-only afterwards.
 */
public class DataEntityTypeMap {
	private final IDataEntityType dataEntityType;
	private final DbMetadataTable dbTable;
	private final List<SimplePropertyMap> simpleProperties = new ArrayList<>();
	private final List<ComplexPropertyMap> complexProperties = new ArrayList<>();
	private final List<CollectionPropertyMap> collectionProperties = new ArrayList<>();
	private final Object[] mapsByOrdinal;

	/**
	 * Maps the type tree and writes the database of all its tables into database.argvalue. The
	 * table is the type's alias, a column the property's alias; a property without alias or
	 * ignored is not stored. A collection whose item type has an alias becomes a child table with
	 * a parent key column named by getFkFieldName() or else like the parent's primary key column.
	 */
	public static DataEntityTypeMap Build(IDataEntityType dt, RefObject<DbMetadataDatabase> database) {
		DbMetadataDatabase db = new DbMetadataDatabase(dt.getName());
		// Tables are registered as they are created, so the root comes first and each child table
		// follows its parent.
		DataEntityTypeMap map = new DataEntityTypeMap(dt, null, null, false, db.getTables().items);
		database.argvalue = db;
		return map;
	}

	/** tables is null for the type of a saved reference, whose tables are not read. */
	private DataEntityTypeMap(IDataEntityType dt, DbMetadataTable parentTable, String fkName, boolean locale,
			List<DbMetadataTable> tables) {
		dataEntityType = dt;
		dbTable = new DbMetadataTable(dt.getAlias(), this);
		if (tables != null) {
			tables.add(dbTable);
		}
		DataEntityPropertyCollection ps = dt.getProperties();
		// Sized by property count so that a property's ordinal indexes its map directly.
		mapsByOrdinal = new Object[ps.size()];
		ISimpleProperty pk = dt.getPrimaryKey();
		ISimpleProperty seq = dt instanceof DynamicObjectType ? ((DynamicObjectType) dt).getSeqProperty() : null;
		for (IDataEntityProperty p : ps) {
			// Simple columns, the primary key among them, must exist before the parent key column
			// and the child tables below read them.
			if (p instanceof ISimpleProperty && stored(p)) {
				// Properties that are not DynamicSimpleProperty get Types.OTHER.
				int dbType = p instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) p).getDbType() : Types.OTHER;
				DbMetadataColumn c = dbTable.addColumn(p.getAlias(), dbType, p.getTableGroup(), p.isEnableNull());
				put(p, new SimplePropertyMap(p, c), simpleProperties);
				if (p == pk) {
					dbTable.primaryKey = c;
				}
				if (p == seq) {
					dbTable.seq = c;
				}
				if (locale && "localeid".equalsIgnoreCase(p.getName())) {
					dbTable.localeColumn = c;
				}
			}
		}
		// The parent key column goes after the table's own columns. Its type follows the parent's
		// primary key, or BIGINT when the parent has none.
		if (parentTable != null) {
			DbMetadataColumn pc = parentTable.getPrimaryKey();
			// If an own column of the main group already has this name, addColumn returns that
			// column instead of adding a second one.
			DbMetadataColumn fk = dbTable.addColumn(fkName, pc == null ? Types.BIGINT : pc.getDbType(), null, false);
			dbTable.setParentRelation(new DbMetadataRelation(parentTable, fk));
		}
		for (IDataEntityProperty p : ps) {
			if (p instanceof IComplexProperty && stored(p)) {
				IDataEntityProperty refId = ps.get(p.getName() + "_id");
				// Tables are passed as null, so the referenced type's tables do not join this
				// database.
				DataEntityTypeMap child = new DataEntityTypeMap(((IComplexProperty) p).getComplexType(), null, null, false, null);
				put(p, new ComplexPropertyMap(p, child, refId instanceof ISimpleProperty ? (ISimpleProperty) refId : null),
						complexProperties);
			} else if (p instanceof ICollectionProperty && !p.isDbIgnore()) {
				ICollectionProperty cp = (ICollectionProperty) p;
				String alias = cp.getItemType().getAlias();
				// An item type with a missing or blank alias leaves the collection unmapped and
				// unstored.
				if (alias != null && !alias.trim().isEmpty()) {
					String fk = cp.getFkFieldName() != null ? cp.getFkFieldName() : pk.getAlias();
					// Only the multi-language collection's table gets a locale column, taken from
					// its "localeid" property.
					DataEntityTypeMap child = new DataEntityTypeMap(cp.getItemType(), dbTable, fk, p instanceof DynamicLocaleProperty, tables);
					put(p, new CollectionPropertyMap(p, child), collectionProperties);
				}
			}
		}
		// Grouping waits until every column, the parent key included, has been added.
		dbTable.complete();
	}

	private static boolean stored(IDataEntityProperty p) {
		// An alias made only of spaces counts as no alias.
		return p.getAlias() != null && !p.getAlias().trim().isEmpty() && !p.isDbIgnore();
	}

	private <T> void put(IDataEntityProperty p, T map, List<T> list) {
		list.add(map);
		// A property whose ordinal falls outside the array is still listed, but lookup by ordinal
		// cannot find it.
		if (p.getOrdinal() >= 0 && p.getOrdinal() < mapsByOrdinal.length) {
			mapsByOrdinal[p.getOrdinal()] = map;
		}
	}

	public IDataEntityType getDataEntityType() {
		return dataEntityType;
	}

	public String getName() {
		return dataEntityType.getName();
	}

	public DbMetadataTable getDbTable() {
		return dbTable;
	}

	public List<SimplePropertyMap> getSimpleProperties() {
		return Collections.unmodifiableList(simpleProperties);
	}

	public List<ComplexPropertyMap> getComplexProperties() {
		return Collections.unmodifiableList(complexProperties);
	}

	public List<CollectionPropertyMap> getCollectionProperties() {
		return Collections.unmodifiableList(collectionProperties);
	}

	/** Entity types built in code have no row version property. */
	public SimplePropertyMap getVersionProperty() {
		return null;
	}

	/** The SimplePropertyMap, ComplexPropertyMap or CollectionPropertyMap of the property, or null. */
	public Object GetPropertyMapByOrdinal(int ordinal) {
		return ordinal >= 0 && ordinal < mapsByOrdinal.length ? mapsByOrdinal[ordinal] : null;
	}
}
