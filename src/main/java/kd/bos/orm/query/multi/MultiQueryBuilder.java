package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.config.ORMConstants;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.crossdb.CrossDBORQuery;
import kd.bos.orm.query.oql.g.expr.OrderBys;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.privacy.PrivacyDataQuery;
import kd.bos.orm.util.StringUtils;

/**
 * Turns the arguments of an ORM query into a MultiQuery: one SingleQuery for the root object with
 * its entries, multi-select rows, extension and language tables, and one per referenced basedata
 * object that has select fields or filters of its own (plus the basedata objects linking those to
 * the root). A child query is linked to its parent query through two INNER_ columns: the parent's
 * reference column and the child's primary key. Aggregates, group by and having keep everything
 * in the root query.
 */
class MultiQueryBuilder {
	private final MultiQueryParameter mp;
	private String root;
	private QContext allCtx;
	private boolean single;
	/** Per query the properties its context joins first (and a query merged from it too). */
	private final Map<String, List<PropertyField>> performJoins = new HashMap<>();

	MultiQueryBuilder(MultiQueryParameter mp) {
		this.mp = mp;
	}

	MultiQuery build() {
		IDataEntityType dt = mp.entityType;
		// Object paths are compared in lower case throughout; the English locale keeps the folding
		// independent of the server's locale.
		root = dt.getName().toLowerCase(Locale.ENGLISH);
		List<PropertyField> userFields = StringUtils.isEmpty(mp.selectFields) ? new ArrayList<>()
				: ORMUtil.parseQueryFieldInfo(mp.selectFields, root, dt);
		PropertyField[] returnFields = userFields.toArray(new PropertyField[0]);
		allCtx = new QContext(dt, root, returnFields, mp.entityTypeCache, mp.ormHint, mp.distinct, false, new HashMap<>(), null);
		List<PropertyField> fields = new ArrayList<>(userFields);
		if (mp.shouldSelectPK) {
			// the keys the object parser groups rows by: the root's and every entry or multi-select row's on the way
			addPK(fields, root);
			for (PropertyField f : userFields) {
				for (String obj : objects(f)) {
					// Walks up to the root, so an entry nested in another entry gets both keys.
					for (EntityItem ei = allCtx.getEntityItem(obj); ei != null; ei = up(ei)) {
						if (ORMConfiguration.isEntryEntityType(ei.entityType) || ORMConfiguration.isMulBasedata(ei.entityType)) {
							addPK(fields, ei.getFullObjectName());
						}
					}
				}
			}
		}

		// the privacy data centre's values of a row are read by the key of their owner (PrivacyDataQuery)
		if (ORMConfig.PRIVACY_ENABLE.getBoolean() && PrivacyDataCenterManager.isEnable() && mp.distinct == null
				&& !ORMUtil.isHasAggregate(userFields) && StringUtils.isEmpty(mp.groupBys)) {
			for (PropertyField f : userFields) {
				if (PrivacyDataQuery.isPrivacyField(f)) {
					addPK(fields, root);
					addPK(fields, f.getFullObjectName());
				}
			}
		}

		List<QFilter> wheres = new ArrayList<>(), joins = new ArrayList<>(), havings = new ArrayList<>();
		if (mp.filters != null) {
			for (QFilter f : mp.filters) {
				if (f != null) {
					// a copy: compiling and rewriting a filter must not change the caller's
					(f.isJoinFilter() || f.isJoinSQLFilter() ? joins : wheres).add(f.copy());
				}
			}
		}
		// The multi-type rewrite also covers nested parts, and it runs before the join filters are
		// read because it may set mp.joinFilters.
		QFilterMultiTypeBasedataFunction multiType = new QFilterMultiTypeBasedataFunction(mp, allCtx);
		for (QFilter f : wheres) {
			multiType.apply(f);
			for (QFilter.QFilterNest n : f.getNests(true)) {
				multiType.apply(n.getFilter());
			}
		}
		if (mp.joinFilters != null) {
			joins.addAll(Arrays.asList(mp.joinFilters));
		}
		// join filters first: compiling one gives the joined entity its link, which the filters on it need
		Map<String, QFilter> joinMap = new HashMap<>();
		QFilterJoinSQLTransFunction joinSQL = new QFilterJoinSQLTransFunction();
		for (QFilter j : joins) {
			if (j.isJoinSQLFilter()) {
				joinSQL.apply(j);
			} else {
				j.toQParameter(allCtx);
			}
			// Several join filters on one entity path are ANDed into one.
			joinMap.merge(j.getJoinEntityPath().toLowerCase(Locale.ENGLISH), j, QFilter::and);
		}
		QFilterMulBasedataPropTransFunction mulProp = new QFilterMulBasedataPropTransFunction(root, allCtx);
		QFilterNotEqualTransFunction notEqual = new QFilterNotEqualTransFunction(root, allCtx);
		// Order matters: the multi-basedata rewrite first, then the cross-database OR handling on
		// its result, then the not-equal rewrite.
		for (int i = 0; i < wheres.size(); i++) {
			QFilter f = mulProp.apply(wheres.get(i));
			CrossDBORQuery.tranferFilterForCrossDBOR(allCtx, root, f);
			wheres.set(i, notEqual.apply(f));
		}
		// Worked out on the rewritten filters.
		allCtx.setAllAndQFilter(ORMUtil.isAllAndFilter(wheres.toArray(new QFilter[0])));
		if (mp.havings != null) {
			for (QFilter f : mp.havings) {
				if (f != null) {
					havings.add(f);
				}
			}
		}

		List<OrderByInfo> orderBys = StringUtils.isEmpty(mp.orderBys) ? new ArrayList<>()
				: OrderBys.parseFrom(mp.orderBys).createOrderInfos(root);
		List<GroupByInfo> groupBys = new ArrayList<>();
		if (!StringUtils.isEmpty(mp.groupBys)) {
			for (PropertyField g : SelectFields.parseFrom(mp.groupBys).createPropertyFields(root)) {
				groupBys.add(new GroupByInfo(root, g.getPropertySegExpress().toString()));
			}
		}
		// When this is set, owner() returns the root for every object, so nothing is split off
		// into a child query.
		single = ORMUtil.isHasAggregate(userFields) || !groupBys.isEmpty() || !havings.isEmpty();
		for (OrderByInfo ob : orderBys) {
			// a basedata property ordered by is read in its own query, so the joined rows carry it for the outer sort
			String p = ob.getPropertySegExpress().toString();
			// Only plain properties read outside the root's query, and only when not already
			// selected under that alias.
			if (!single && ob.getPropertySegExpress().isProperty() && !queryObject(ob.getFullObjectName()).equals(root) && !hasAlias(fields, p)) {
				// The alias is the full path and the property its last segment: "org.name" gives
				// the property "name".
				fields.add(allCtx.addSelectField(new PropertyField(ob.getFullObjectName(), p.substring(p.lastIndexOf('.') + 1), p)));
			}
		}

		// select fields and filters go to the query of the objects they read
		Map<String, List<PropertyField>> selects = new LinkedHashMap<>();
		// The root's query exists even when nothing is selected from it.
		selects.put(root, new ArrayList<>());
		for (PropertyField f : fields) {
			selects.computeIfAbsent(owner(objects(f)), k -> new ArrayList<>()).add(f);
		}
		Map<String, QFilter> whereMap = file(wheres), havingMap = file(havings);
		List<String> keys = new ArrayList<>(selects.keySet());
		keys.addAll(whereMap.keySet());
		keys.addAll(havingMap.keySet());
		for (String k : keys) {
			// Every query between an object and the root must exist, so the chain of INNER_ links
			// is unbroken.
			for (String q = k; q != null; q = parentQuery(q)) {
				selects.computeIfAbsent(q, x -> new ArrayList<>());
			}
		}
		List<String> objs = new ArrayList<>(selects.keySet());
		// the root first, also before an object joined by a join filter, whose name has no root prefix
		objs.sort(Comparator.comparingInt((String s) -> s.equals(root) ? 0 : s.split("\\.").length).thenComparing(s -> s));

		Map<String, String> parentFK = new HashMap<>();
		for (String x : objs) {
			if (!x.equals(root)) {
				EntityItemJoinProperty jp = allCtx.getEntityItem(x).joinProperty;
				String rel = x.startsWith(root + '.') ? x.substring(root.length() + 1) : x;
				// For root "bill" and object "bill.org.parent", the parent query selects
				// <prefix>org_parent and the child query selects <prefix>org.parent.
				String fk = ORMImpl.QUERY_INNER_PK_PREFIX + rel.replace('.', '_');
				selects.get(parentQuery(x)).add(new PropertyField(jp.getParentEntityItem().getFullObjectName(), jp.getParentJoinPropertyType().getName(), fk));
				selects.get(x).add(new PropertyField(x, jp.getSubJoinPropertyType().getName(), ORMImpl.QUERY_INNER_PK_PREFIX + rel));
				parentFK.put(x, fk);
			}
		}
		// the properties ordered and grouped by are joined by the query they belong to, so it takes their items
		List<PropertySegExpress> sorts = new ArrayList<>();
		orderBys.forEach(ob -> sorts.add(ob.getPropertySegExpress()));
		groupBys.forEach(gb -> sorts.add(gb.getPropertySegExpress()));
		for (PropertySegExpress pse : sorts) {
			List<PropertyField> pfs = new ArrayList<>();
			for (String p : pse.getFullPropertyNames()) {
				pfs.add(new PropertyField(ORMUtil.getFullName(root, p.toLowerCase(Locale.ENGLISH))));
			}
			List<String> os = new ArrayList<>();
			pfs.forEach(pf -> os.add(pf.getFullObjectName()));
			String q = owner(os);
			// An order or group property whose object has no query of its own is joined by the
			// nearest query that encloses it.
			while (!selects.containsKey(q)) {
				q = parentQuery(q);
			}
			performJoins.computeIfAbsent(q, x -> new ArrayList<>()).addAll(pfs);
		}

		SingleQuery[] queries = new SingleQuery[objs.size()];
		for (int i = 0; i < queries.length; i++) {
			String x = objs.get(i);
			boolean isRoot = i == 0;
			// Only the root query takes top, start and limit; child queries get -1 and 0 and read
			// every row linked to it.
			queries[i] = new SingleQuery(mp.dbRoute, parentFK.get(x), isRoot ? dt : allCtx.getEntityItem(x).entityType, x,
					selects.get(x).toArray(new PropertyField[0]), performJoins.get(x), joinMap, whereMap, orderBys, groupBys,
					havingMap, isRoot ? mp.top : -1, isRoot ? mp.start : 0, isRoot ? mp.limit : 0, allCtx, false, true, true,
					mp.shouldSelectPK);
			// Marks the queries that carry a filter of the caller's.
			queries[i].setWithUserOriginFilter(whereMap.containsKey(x) || havingMap.containsKey(x));
		}
		allCtx.setHasOrderField(!orderBys.isEmpty());
		return new MultiQuery(queries, fields.toArray(new PropertyField[0]), returnFields, mp.optimization, allCtx, mp.shouldSelectPK);
	}

	private void addPK(List<PropertyField> fields, String obj) {
		String pk = allCtx.getEntityItem(obj).entityType.getPrimaryKey().getName();
		// With key name id, the root's key is aliased "id" and the key of entry "bill.entry" is
		// aliased "entry.id".
		String alias = obj.equals(root) ? pk : obj.substring(root.length() + 1) + '.' + pk;
		// Skipped when already selected, so a key the caller chose is not added twice.
		if (!hasAlias(fields, alias)) {
			fields.add(allCtx.addSelectField(new PropertyField(obj, pk, alias)));
		}
	}

	private static boolean hasAlias(List<PropertyField> fields, String alias) {
		for (PropertyField f : fields) {
			if (alias.equalsIgnoreCase(f.getAlias())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compiles each filter and ANDs each of its AND-connected parts into the filter of the query
	 * owning the part's objects; that query also joins the part's properties first, so a query
	 * merged from it keeps the part.
	 */
	private Map<String, QFilter> file(List<QFilter> filters) {
		Map<String, QFilter> map = new HashMap<>();
		List<QFilter> all = new ArrayList<>();
		for (QFilter f : filters) {
			// Compiling first fills __getParsedPropertyFields and lets recombine split the filter
			// into its AND parts.
			f.toQParameter(allCtx);
			all.addAll(f.recombine());
		}
		for (QFilter f : all) {
			Set<String> objs = new HashSet<>();
			List<QFilter> parts = new ArrayList<>();
			List<PropertyField> pfs = new ArrayList<>();
			parts.add(f);
			for (QFilter.QFilterNest n : f.getNests(true)) {
				parts.add(n.getFilter());
			}
			for (QFilter p : parts) {
				for (PropertyField pf : p.__getParsedPropertyFields()) {
					objs.addAll(objects(pf));
					pfs.add(pf);
				}
			}
			String key = owner(objs);
			performJoins.computeIfAbsent(key, x -> new ArrayList<>()).addAll(pfs);
			// a chain with OR goes under an always-true head, so conditions ANDed to it later stay outside its ORs
			QFilter g = f;
			for (QFilter.QFilterNest n : f.getNests(false)) {
				if (!n.isAnd()) {
					// A later AND c then gives 1=1 AND (a OR b) AND c, not a OR b AND c.
					g = new QFilter(ORMConstants.ONE_STRING, "=", ORMConstants.ONE_INTEGER).and(f);
					break;
				}
			}
			QFilter old = map.get(key);
			// The filed filter is copied before the AND, leaving that instance unchanged.
			map.put(key, old == null ? g : old.copy().and(g));
		}
		return map;
	}

	private List<String> objects(PropertyField f) {
		List<String> ret = new ArrayList<>(2);
		// A plain property reads its own object; an expression reads the objects of all its
		// properties; an expression with none reads nothing, which owner() takes as the root.
		if (!f.isExpress()) {
			ret.add(f.getFullObjectName().toLowerCase(Locale.ENGLISH));
		} else if (f.getPropertySegExpress() != null) {
			for (String p : f.getPropertySegExpress().getFullPropertyNames()) {
				ret.add(ORMUtil.getFullObjectName(root, p.toLowerCase(Locale.ENGLISH)));
			}
		}
		return ret;
	}

	/** The query of the given objects: the nearest query object holding all of them. */
	private String owner(Collection<String> objs) {
		if (single || objs.isEmpty()) {
			return root;
		}
		String common = null;
		for (String o : objs) {
			String c = queryObject(o);
			if (common == null) {
				common = c;
			}
			// Cuts the common path at its last dot until it holds c: "bill.org" and "bill.dept"
			// meet at "bill"; it stops at a name without a dot.
			while (!c.equals(common) && !c.startsWith(common + '.') && common.indexOf('.') > 0) {
				common = common.substring(0, common.lastIndexOf('.'));
			}
		}
		return queryObject(common);
	}

	/** The object whose query reads the given object: the root or the nearest basedata reference. */
	private String queryObject(String obj) {
		EntityItem ei = allCtx.getEntityItem(obj);
		// A name not found is tried again without its first segment, for objects joined by a join
		// filter, whose names lack the root prefix.
		if (ei == null && obj.indexOf('.') > 0) {
			ei = allCtx.getEntityItem(obj.substring(obj.indexOf('.') + 1));
		}
		// Climbs past entries and multi-select rows until it reaches a basedata reference or the
		// top.
		while (ei != null && !isRef(ei) && up(ei) != null) {
			ei = up(ei);
		}
		return ei == null ? root : ei.getFullObjectName();
	}

	private String parentQuery(String obj) {
		// Null for the root, so the loops over parentQuery stop there.
		return obj.equals(root) ? null : queryObject(up(allCtx.getEntityItem(obj)).getFullObjectName());
	}

	/** A basedata object reached through a reference property of its parent item, or joined to one by a join filter. */
	private static boolean isRef(EntityItem ei) {
		// When the parent property is a collection, the item is an entry or multi-select row and
		// is read by its parent's query.
		return ei.joinProperty != null && !(ei.joinProperty.getParentOriginProperty() instanceof ICollectionProperty);
	}

	private static EntityItem up(EntityItem ei) {
		// Takes the structural parent first, otherwise the item this one is joined to.
		return ei.getParentEntityItem() != null ? ei.getParentEntityItem()
				: ei.joinProperty == null ? null : ei.joinProperty.getParentEntityItem();
	}
}
