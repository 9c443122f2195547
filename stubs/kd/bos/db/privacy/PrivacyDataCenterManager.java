/*
 * Stand-in for the privacy data centre: off until a table's encrypted (privacy) columns are set;
 * then it keeps the values of those columns in memory, by table, row key and column (column$$locale
 * for locale rows, kept under the owner's table), instead of the business tables.
 */
package kd.bos.db.privacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.database.CollectionPropertyMap;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.SimplePropertyMap;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.lang.Lang;

public final class PrivacyDataCenterManager {
	private static final Map<String, Set<String>> encryptFields = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, Map<String, Object>>> store = new ConcurrentHashMap<>();
	private static final StoreService storeService = new StoreService();
	private static final EncryptService encryptService = new EncryptService();
	private static final QueryService queryService = new QueryService();

	private PrivacyDataCenterManager() {
	}

	private static String lower(String s) {
		return s.toLowerCase(Locale.ENGLISH);
	}

	/** Sets the privacy columns of a table (none: the table has none); the centre is on while any table has some. */
	public static void setEncryptFields(String tableName, String... columns) {
		if (columns.length == 0) {
			encryptFields.remove(lower(tableName));
			return;
		}
		Set<String> set = new HashSet<>();
		for (String c : columns) {
			set.add(lower(c));
		}
		encryptFields.put(lower(tableName), set);
	}

	/** Turns the centre off and forgets every value. */
	public static void reset() {
		encryptFields.clear();
		store.clear();
	}

	public static boolean isEnable() {
		return !encryptFields.isEmpty();
	}

	public static StoreService getStoreService() {
		return storeService;
	}

	public static EncryptService getEncryptService() {
		return encryptService;
	}

	public static QueryService getQueryService() {
		return queryService;
	}

	private static Map<String, Map<String, Object>> table(String tableName) {
		return store.computeIfAbsent(lower(tableName), k -> new ConcurrentHashMap<>());
	}

	/** The table whose key privacy values of this table are kept under: the owner for locale rows. */
	private static String ownerTable(DbMetadataTable t) {
		return t.isLocale() ? t.getParentRelation().getParentTable().getName() : t.getName();
	}

	public static class EncryptService {
		/** The privacy columns of the table, lower case. */
		public Set<String> getEncryptFields(String tableName) {
			return encryptFields.getOrDefault(lower(tableName), Collections.emptySet());
		}
	}

	public static class StoreService {
		/**
		 * Keeps the values taken out of the table's saved rows (initValues: "key$$column" or
		 * "ownerkey$$column$$locale") and drops those of its deleted rows.
		 */
		public void savePrivacyData(DBRoute route, ISaveDataTable table, String tableName, String fieldName, List<Object> shardingIds,
				Map<String, Object> initValues) {
			DbMetadataTable t = table.getSchema();
			Map<String, Map<String, Object>> values = table(ownerTable(t));
			for (ISaveMetaRow r : table.getSaveRows() == null ? new ISaveMetaRow[0] : table.getSaveRows()) {
				String pk = String.valueOf((t.isLocale() ? r.getParentOid() : r.getOid()).getValue());
				String lang = t.isLocale() ? String.valueOf(r.getLocale().getValue()) : null;
				for (Map.Entry<String, Object> e : initValues.entrySet()) {
					String[] parts = e.getKey().split("\\$\\$");
					if (parts[0].equals(pk) && (lang == null ? parts.length == 2 : parts.length == 3 && parts[2].equals(lang))) {
						String key = lang == null ? parts[1] : parts[1] + "$$" + lang;
						Map<String, Object> row = values.computeIfAbsent(pk, k -> new ConcurrentHashMap<>());
						if (e.getValue() == null) {
							row.remove(key);
						} else {
							row.put(key, e.getValue());
						}
					}
				}
			}
			for (IDeleteMetaRow d : table.getDeleteRows() == null ? new IDeleteMetaRow[0] : table.getDeleteRows()) {
				Object m = initValues.get(String.valueOf(d.getOid()));
				if (m instanceof PrivacyDataModel) {
					PrivacyDataModel p = (PrivacyDataModel) m;
					Map<String, Object> row = table(p.getTableName()).get(String.valueOf(p.getBizId()));
					if (row != null) {
						row.keySet().removeIf(k -> k.endsWith("$$" + p.getLocaleId()));
					}
				} else if (!t.isLocale()) {
					values.remove(String.valueOf(d.getOid()));
				}
			}
		}

		/** Drops the values of the entities (with their locale texts). */
		public void deletePrivacyData(DBRoute route, IDataEntityType dt, Object[] oids) {
			for (Object oid : oids) {
				table(dt.getAlias()).remove(String.valueOf(oid instanceof DynamicObject ? ((DynamicObject) oid).getPkValue() : oid));
			}
		}
	}

	public static class QueryService {
		/** Puts the kept values into the read entities and their entry and locale rows, not dirty. */
		public void read(DBRoute route, DataEntityTypeMap map, Object[] dataEntities) {
			DbMetadataTable t = map.getDbTable();
			Map<String, Map<String, Object>> values = table(ownerTable(t));
			for (Object e : dataEntities) {
				DynamicObject o = (DynamicObject) e;
				DynamicObject owner = t.isLocale() ? (DynamicObject) o.getParent() : null;
				Map<String, Object> row = values.get(String.valueOf((owner != null ? owner : o).getPkValue()));
				if (row == null) {
					continue;
				}
				String lang = owner != null ? o.getString("localeid") : null;
				o.beginInit();
				for (SimplePropertyMap p : map.getSimpleProperties()) {
					String col = lower(p.getDbColumn().getName());
					Object v = row.get(lang == null ? col : col + "$$" + lang);
					IDataEntityProperty dp = p.getDataEntityProperty();
					if (v == null) {
						continue;
					} else if (dp instanceof ILocaleProperty) {
						((ILocaleProperty) dp).setGlangValue(o, v);
					} else {
						dp.setValueFast(o, v);
					}
					IDataEntityProperty op = owner == null ? null : owner.getDataEntityType().getProperties().get(dp.getName());
					if (op instanceof ILocaleProperty) {
						((ILocaleString) op.getValueFast(owner)).put(lang, v.toString());
					}
				}
				o.endInit();
			}
			for (CollectionPropertyMap c : map.getCollectionProperties()) {
				List<Object> rows = new ArrayList<>();
				for (Object e : dataEntities) {
					rows.addAll((List<?>) c.getDataEntityProperty().getValueFast(e));
				}
				read(route, c.getCollectionItemPropertyTypeMap(), rows.toArray());
			}
		}

		/** Per row key (as text) the kept values of the columns; multi-language ones in the request's language. */
		public Map<String, Map<String, Object>> getValues(DBRoute route, String tableName, List<Object> ids, Set<String> fields,
				Set<String> multiFields) {
			Map<String, Map<String, Object>> result = new HashMap<>();
			Map<String, Map<String, Object>> values = table(tableName);
			for (Object id : ids) {
				Map<String, Object> row = values.get(String.valueOf(id));
				if (row == null) {
					continue;
				}
				Map<String, Object> r = new HashMap<>();
				for (String f : fields == null ? Collections.<String> emptySet() : fields) {
					r.put(f, row.get(lower(f)));
				}
				for (String f : multiFields == null ? Collections.<String> emptySet() : multiFields) {
					r.put(f, row.get(lower(f) + "$$" + Lang.get()));
				}
				result.put(String.valueOf(id), r);
			}
			return result;
		}
	}
}
