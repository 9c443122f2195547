/*
 * Walks an entity tree one level at a time. At each level it gathers the entities whose primary
 * key is empty, asks DB in one call for that many ids under the level type's alias, and assigns
 * them in order. It then pools the rows of each collection property across the level's entities
 * and recurses with the item type. Null top-level entities are skipped and keys already set are
 * kept.
 */
package kd.bos.orm.sequence;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DataSetDataType;
import kd.bos.orm.impl.ORMUtil;

/**
 * Gives new keys to the entities of a tree whose key is empty: the header, entry rows, locale and
 * multi-select rows, each level with ids of its own table.
 */
public class SequenceReader {
	public void autoSetPrimaryKey(Object[] dataEntities, IDataEntityType dt) {
		List<Object> entities = new ArrayList<>(dataEntities.length);
		for (Object e : dataEntities) {
			if (e != null) {
				entities.add(e);
			}
		}
		fill(entities, dt);
	}

	private void fill(List<Object> entities, IDataEntityType dt) {
		ISimpleProperty pk = dt.getPrimaryKey();
		if (pk != null) {
			List<Object> empty = new ArrayList<>();
			for (Object e : entities) {
				if (ORMUtil.isEmptyId(pk.getValueFast(e))) {
					empty.add(e);
				}
			}
			if (!empty.isEmpty()) {
				Class<?> type = pk.getPropertyType();
				Object[] ids;
				if (type == String.class) {
					ids = DB.genStringIds(dt.getAlias(), empty.size());
				} else {
					long[] longIds = DB.genLongIds(dt.getAlias(), empty.size());
					ids = new Object[longIds.length];
					for (int i = 0; i < longIds.length; i++) {
						// Long ids are converted to the key property's own type.
						ids[i] = DataSetDataType.getDataType(type).convert(longIds[i]);
					}
				}
				for (int i = 0; i < ids.length; i++) {
					pk.setValue(empty.get(i), ids[i]);
				}
			}
		}
		for (ICollectionProperty cp : dt.getProperties().getCollectionProperties(false)) {
			List<Object> rows = new ArrayList<>();
			for (Object e : entities) {
				// Rows of all parents are pooled, so each collection makes one id request per
				// level.
				rows.addAll((List<?>) cp.getValueFast(e));
			}
			if (!rows.isEmpty()) {
				fill(rows, cp.getItemType());
			}
		}
	}
}
