package kd.bos.orm.query.fulltext;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.lang.Lang;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * Quick search answered by the full-text server (ft()) or by the entity tables (db(cache)): the
 * ids of the rows whose property contains one of the values.
 */
public class QFullTextQuery {
	private final Map<String, IDataEntityType> entityTypeCache;

	private QFullTextQuery(Map<String, IDataEntityType> entityTypeCache) {
		this.entityTypeCache = entityTypeCache;
	}

	public static QFullTextQuery db(Map<String, IDataEntityType> entityTypeCache) {
		return new QFullTextQuery(entityTypeCache);
	}

	public static FullTextQuery ft() {
		return FullTextFactory.getFullTextQuery();
	}

	/**
	 * On when elasticsearch.server.quicksearch is configured (properties text whose enable is not
	 * false) and ft.enable is not false.
	 */
	public static boolean isFullTextEnable() {
		String config = ConfigurationUtil.getString("elasticsearch.server.quicksearch");
		// Checked before parsing, so a missing server entry or ft.enable set to false skips
		// loading the properties.
		if (StringUtils.isEmpty(config) || !ConfigurationUtil.getBoolean("ft.enable", true)) {
			return false;
		}
		Properties p = new Properties();
		try {
			// The setting is properties text; a line such as enable=false turns quick search off
			// even when the server entry exists.
			p.load(new StringReader(config));
		} catch (IOException e) {
			// A setting that cannot be read counts as off.
			return false;
		}
		// A missing enable counts as on; the value is trimmed and compared ignoring case, so "
		// FALSE " also turns it off.
		return !"false".equalsIgnoreCase(p.getProperty("enable", "true").trim());
	}

	/** The property's values of the rows with the given primary keys, in the keys' order. */
	public Object[] queryPropertyValueByPKs(String entityName, String propertyName, Object[] pks) {
		// Null or empty keys return an empty array without touching the database.
		if (pks == null || pks.length == 0) {
			return new Object[0];
		}
		IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		IDataEntityProperty p = dt.getProperties().get(propertyName);
		String pk = dt.getPrimaryKey().getAlias();
		// The column may sit in a table-group extension table, so the table comes from the
		// property (see table()).
		SqlBuilder sql = new SqlBuilder().append("SELECT " + pk + ", " + p.getAlias() + " FROM " + table(dt, p) + " WHERE ").appendIn(pk, pks);
		Map<String, Object> values = DB.query(route(dt), sql, rs -> {
			Map<String, Object> m = new HashMap<>();
			while (rs.next()) {
				// Keys are matched as strings, so a key read back as a different number type still
				// finds its row (Integer 5 and Long 5 both become "5").
				m.put(String.valueOf(rs.getObject(1)), rs.getObject(2));
			}
			return m;
		});
		// Always pks.length entries: a key with no row gives null, and a repeated key gives the
		// same value again at each position.
		Object[] ret = new Object[pks.length];
		for (int i = 0; i < pks.length; i++) {
			ret[i] = values.get(String.valueOf(pks[i]));
		}
		return ret;
	}

	/** Ids of the rows whose text in the language contains a value (starts with it when startWith). */
	public Object[] queryLang(IDataEntityType dt, String property, Lang lang, String[] values, boolean multiValue, boolean startWith, QFilter match) {
		ICollectionProperty lp = (ICollectionProperty) dt.getProperties().get(DynamicLocaleProperty.NAME);
		IDataEntityType lt = lp.getItemType();
		// Without an explicit foreign key field, the language rows point at their owner through
		// the owner's primary key column name.
		String fk = lp.getFkFieldName() == null ? dt.getPrimaryKey().getAlias() : lp.getFkFieldName();
		SqlBuilder sql = new SqlBuilder().append("SELECT " + fk + " FROM " + lt.getAlias() + " WHERE "
				+ lt.getProperties().get("localeid").getAlias() + " = ? AND ", (lang == null ? Lang.get() : lang).name());
		return ids(dt, sql, lt.getProperties().get(property).getAlias(), values, multiValue, startWith, match);
	}

	/** Ids of the rows whose property contains a value (starts with it when startWith). */
	public Object[] queryNormal(IDataEntityType dt, String property, String[] values, boolean multiValue, boolean startWith, QFilter match) {
		IDataEntityProperty p = dt.getProperties().get(property);
		SqlBuilder sql = new SqlBuilder().append("SELECT " + dt.getPrimaryKey().getAlias() + " FROM " + table(dt, p) + " WHERE ");
		return ids(dt, sql, p.getAlias(), values, multiValue, startWith, match);
	}

	/** Values are OR-ed; with multiValue the space separated words of one value are AND-ed. */
	private Object[] ids(IDataEntityType dt, SqlBuilder sql, String column, String[] values, boolean multiValue, boolean startWith, QFilter match) {
		// A start-with hint on the matching filter forces a prefix match (word%), as startWith
		// does; otherwise QMatches decides the wildcards.
		boolean left = startWith || match != null && ORMUtil.isFtlikeStartWith(match.getQFilterHint());
		sql.append("(");
		for (int i = 0; i < values.length; i++) {
			// When splitMultiValue gives {"a","b"} for the first value and {"c"} for the second,
			// the clause is ((col LIKE ? AND col LIKE ?) OR (col LIKE ?)).
			sql.append(i == 0 ? "(" : " OR (");
			String[] words = multiValue ? QMatches.splitMultiValue(values[i]) : new String[] { values[i] };
			for (int j = 0; j < words.length; j++) {
				sql.append((j == 0 ? "" : " AND ") + column + " LIKE ?", left ? words[j] + '%' : QMatches.appendWildcard(words[j]));
			}
			sql.append(")");
		}
		// With no values the clause becomes (1=0), so no ids come back instead of the query
		// failing on "()".
		sql.append(values.length == 0 ? "1=0)" : ")");
		Set<Object> ids = DB.query(route(dt), sql, rs -> {
			// The LinkedHashSet drops ids repeated across matched rows and keeps the order the
			// rows arrive in.
			Set<Object> s = new LinkedHashSet<>();
			while (rs.next()) {
				s.add(rs.getObject(1));
			}
			return s;
		});
		return ids.toArray();
	}

	private static String table(IDataEntityType dt, IDataEntityProperty p) {
		String group = p.getTableGroup();
		// An empty group means the entity's main table; table t_a with group 1 gives t_a_1.
		return StringUtils.isEmpty(group) ? dt.getAlias() : dt.getAlias() + '_' + group;
	}

	/** The route of the type, or of the nearest owner that has one. */
	private static DBRoute route(IDataEntityType dt) {
		// Entries and other child types may have no route key of their own, so the loop climbs to
		// an owner; reaching the top without one passes null.
		while (dt.getDBRouteKey() == null && dt.getParent() != null) {
			dt = dt.getParent();
		}
		return DBRoute.of(dt.getDBRouteKey());
	}
}
