package kd.bos.orm.query.privacy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.util.StringUtils;

/**
 * Finds the select fields whose columns the privacy data centre keeps, and reads their values.
 */
public class PrivacyDataQuery {

	/** The alias of the select field holding the entity's primary key, or null. */
	public static String getPkAlias(PropertyField[] selectFields, IDataEntityType entityType) {
		String pk = entityType.getPrimaryKey().getName();
		for (PropertyField f : selectFields) {
			// Matches by name in any case, and only for a field of the same entity type. Fields
			// without an entity type are skipped.
			if (pk.equalsIgnoreCase(f.getName()) && f.getEntityType() != null && entityType.getName().equalsIgnoreCase(f.getEntityType().getName())) {
				return f.getAlias();
			}
		}
		return null;
	}

	/** The entity type whose table keeps the field's column: a language table's owner for its texts. */
	private static IDataEntityType owner(IDataEntityProperty p) {
		IDataEntityType owner = p.getParent();
		return ORMConfiguration.isMultiLangDataEntityType(owner) ? owner.getParent() : owner;
	}

	/** Whether the centre keeps the column of the field's simple property. */
	public static boolean isPrivacyField(PropertyField f) {
		IDataEntityProperty p = f.getPeropertyType();
		// Only simple properties that have a parent and a column alias can be kept by the centre.
		if (!(p instanceof ISimpleProperty) || p.getParent() == null || StringUtils.isEmpty(p.getAlias())) {
			return false;
		}
		String table = owner(p).getAlias();
		Set<String> columns = new HashSet<>(PrivacyDataCenterManager.getEncryptService().getEncryptFields(table));
		if (!StringUtils.isEmpty(p.getTableGroup())) {
			// A table group adds the columns of "table_group", e.g. table "t_a" with group "b"
			// adds "t_a_b".
			columns.addAll(PrivacyDataCenterManager.getEncryptService().getEncryptFields(table + '_' + p.getTableGroup()));
		}
		// The lookup uses the column in lower case.
		return columns.contains(p.getAlias().toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Per table, the select fields (columns of the row meta) whose columns the centre keeps;
	 * multi-language texts count under their owner's table. Fields whose owner's primary key is
	 * not selected are left as they are.
	 */
	public static Map<String, PrivacyFieldInfo> getPrivacyFields(RowMeta rowMeta, PropertyField[] selectFields, String rootFullObjectName, String pkAlias, QContext allCtx) {
		Map<String, PrivacyFieldInfo> ret = new HashMap<>();
		// When the centre is disabled the map is empty, and rows pass through unchanged.
		if (!PrivacyDataCenterManager.isEnable()) {
			return ret;
		}
		for (PropertyField f : selectFields) {
			// Fields that are not columns of the row meta are skipped.
			if (!isPrivacyField(f) || rowMeta.getFieldIndex(f.getAlias(), false) < 0) {
				continue;
			}
			IDataEntityProperty p = f.getPeropertyType();
			IDataEntityType owner = owner(p);
			// a multi-language property is selected from its language table, in the request's language
			boolean multiLang = owner != p.getParent() || p instanceof ILocaleProperty;
			String table = owner.getAlias();
			String column = p.getAlias().toLowerCase(Locale.ENGLISH);
			String key = null;
			for (PropertyField k : selectFields) {
				// The key is the first select field that has the owner's primary-key name and sits
				// on the same object path as f.
				if (key == null && k.getName().equalsIgnoreCase(owner.getPrimaryKey().getName()) && k.getFullObjectName().equalsIgnoreCase(f.getFullObjectName())) {
					key = k.getAlias();
				}
			}
			if (key != null) {
				String tableKey = key;
				// The first key found for a table is kept for every later field of that table.
				PrivacyFieldInfo info = ret.computeIfAbsent(table, t -> new PrivacyFieldInfo(tableKey));
				(multiLang ? info.getMultiLangColumnToField() : info.getColumnToField()).put(column, new TempField(f.getAlias()));
			}
		}
		return ret;
	}

	/** Per row key (as text) the centre's values of the columns of the rows of the table. */
	public static Map<String, Map<String, Object>> getValues(DBRoute dbRoute, String tableName, List<Object> ids, Set<String> fields, Set<String> multiFields) {
		return PrivacyDataCenterManager.getQueryService().getValues(dbRoute, tableName, ids, fields, multiFields);
	}
}
