package kd.bos.orm.query.crud.read;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.util.StringUtils;

/**
 * The default select list of an entity: every stored simple property (multi-language texts and
 * the "<name>_id" keys of references included), the key of each reference kept in a column of its
 * own, and with entries the same for every entry and multi-select row, e.g.
 * "id,billno,name,material_id,entryentity.id,entryentity.qty".
 */
public class SelectFieldBuilder {
	private final String entityName;
	private final Map<String, IDataEntityType> entityTypeCache;

	public SelectFieldBuilder(String entityName, Map<String, IDataEntityType> entityTypeCache) {
		this.entityName = entityName;
		this.entityTypeCache = entityTypeCache;
	}

	public String buildSelectFields(boolean withEntry) {
		List<String> fields = new ArrayList<>();
		collect("", ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache), withEntry, fields);
		return String.join(",", fields);
	}

	private void collect(String prefix, IDataEntityType dt, boolean withEntry, List<String> fields) {
		for (IDataEntityProperty p : dt.getProperties()) {
			if (p instanceof ICollectionProperty) {
				// Collections are followed only with entries. Locale collections and db-ignored
				// ones are never expanded.
				if (withEntry && !(p instanceof DynamicLocaleProperty) && !p.isDbIgnore()) {
					// The prefix grows with each level, e.g. "entryentity.subentry.qty".
					collect(prefix + p.getName() + '.', ((ICollectionProperty) p).getItemType(), true, fields);
				}
			} else if (!p.isDbIgnore() && !StringUtils.isEmpty(p.getAlias())) {
				if (!(p instanceof IComplexProperty)) {
					fields.add(prefix + p.getName());
				} else {
					IDataEntityType ref = ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty) p, entityTypeCache);
					// References whose type has no primary key are left out.
					if (ref.getPrimaryKey() != null) {
						// A reference is selected by the path to its key, e.g. "material.id",
						// which the parser resolves into a referenced object carrying only its
						// key.
						fields.add(prefix + p.getName() + '.' + ref.getPrimaryKey().getName());
					}
				}
			}
		}
	}
}
