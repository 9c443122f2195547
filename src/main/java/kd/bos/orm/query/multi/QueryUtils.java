package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.datasource.DBConfig;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.optimize.PrepareJoinDB;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.optimize.QueryTreeNodeDeepVisitor;
import kd.bos.orm.util.CollectionUtils;

/**
 * Reshapes query trees (drops needless joins, merges queries that share a database, answers
 * EXISTS sub-queries) and builds the filters the optimizer passes between queries.
 *
 * An EXISTS sub-query is a SingleQuery marked with setExistsSubquery(true) whose first column gives
 * the values its exists filter (getExistsQFilter(), the instance kept in the parent's filter map) is
 * compared with; it is registered with the parent query as a sub-query node.
 */
public class QueryUtils {

	/** Collapses the tree in place as far as one SQL can serve it. */
	public static void tryMergeQuery(QueryTreeNode root, QContext allCtx, boolean reduceUnnecessaryJoin) {
		// Needless joins go first, so the databases are found only for the tables still read; they
		// must be known before the merge compares them.
		reduceUnnessesaryJoin(root, allCtx, reduceUnnecessaryJoin);
		PrepareJoinDB.prepare(root);
		joinInSameDatabase(root);
	}

	public static void reduceUnnessesaryJoin(QueryTreeNode root, QContext allCtx, boolean reduceUnnecessaryJoin) {
		if (reduceUnnecessaryJoin) {
			root.reduceUnnessesaryJoin(allCtx);
		}
	}

	/**
	 * Merges, children first, each child whose databases share one with its parent's into the
	 * parent's query; the merged child's remaining children move to the parent. EXISTS sub-queries
	 * stay apart.
	 */
	public static void joinInSameDatabase(QueryTreeNode node) {
		// Iterates over a copy because a merged child is removed from this list.
		for (QueryTreeNode child : new ArrayList<>(node.getChildren())) {
			// Children first, so each child is compared in the form it has after its own merges.
			joinInSameDatabase(child);
			SingleQuery sub = child.getQuery();
			// EXISTS sub-queries are answered by rebuildQuery and so stay separate queries.
			if (!sub.isExistsSubquery() && shareDatabase(configs(node.getQuery()), configs(sub))) {
				node.setQuery(node.getQuery().optMerge(sub));
				child.removeFromParent();
				// Iterates over a copy because addChild removes each grandchild from the child's
				// list.
				for (QueryTreeNode grandChild : new ArrayList<>(child.getChildren())) {
					node.addChild(grandChild);
				}
			}
		}
	}

	private static Set<DBConfig> configs(SingleQuery query) {
		// Computed on first use and cached on the query.
		if (query.getDBConfigSet() == null) {
			query.setDBConfigSet(PrepareJoinDB.getDBConfigs(query));
		}
		return query.getDBConfigSet();
	}

	private static boolean shareDatabase(Set<DBConfig> a, Set<DBConfig> b) {
		for (DBConfig x : a) {
			for (DBConfig y : b) {
				// One pair of databases that can share is enough.
				if (x.canSharing(y)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Answers the EXISTS sub-queries of every query of the tree. */
	public static void rebuildRecursion(String algoKey, QueryTreeNode root) {
		root.accept(new QueryTreeNodeDeepVisitor() {
			@Override
			protected void deepFirstVisit(QueryTreeNode node) {
				// The deep visitor rebuilds children before their parents.
				if (!CollectionUtils.isEmpty(node.getQuery().getSubQueryNodes())) {
					node.setQuery(rebuildQuery(algoKey, node.getQuery()));
				}
			}
		});
	}

	/**
	 * Runs each EXISTS sub-query of the query on its own database and turns the filter it answers
	 * into "in" ("not in" for not exists) over the values of its first column; returns the query
	 * rebuilt with those filters.
	 */
	public static SingleQuery rebuildQuery(String algoKey, SingleQuery query) {
		if (CollectionUtils.isEmpty(query.getSubQueryNodes())) {
			return query;
		}
		for (QueryTreeNode node : query.getSubQueryNodes()) {
			// Nested sub-queries are answered first so their filters are fixed before this one
			// runs.
			SingleQuery sub = rebuildQuery(algoKey, node.getQuery());
			node.setQuery(sub);
			QFilter f = sub.getExistsQFilter();
			if (f != null && isExists(f)) {
				// Duplicate values collapse; a sub-query without rows leaves the set empty.
				Set<Object> values = new HashSet<>();
				try (DataSet ds = sub.query(algoKey, false)) {
					for (Row row : ds) {
						values.add(row.get(0));
					}
				}
				// "not exists" becomes "not in"; any other exists operator becomes "in".
				f.__setCP(f.getCP().trim().toLowerCase().startsWith("not") ? "not in" : "in");
				f.__setValue(values);
			}
		}
		// The rebuild happens once, after all exists filters are rewritten.
		return query.optRebuild();
	}

	/** Whether the filter or one of its nests is an exists / not exists condition. */
	public static boolean containsExists(QFilter filter) {
		if (filter == null) {
			return false;
		}
		if (isExists(filter)) {
			return true;
		}
		for (QFilter.QFilterNest nest : filter.getNests(true)) {
			if (isExists(nest.getFilter())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isExists(QFilter f) {
		// A null operator counts as neither exists nor not exists.
		String cp = f.getCP() == null ? "" : f.getCP().trim();
		return "exists".equalsIgnoreCase(cp) || "not exists".equalsIgnoreCase(cp);
	}

	/** The property a child is restricted by with its parent's foreign key values: its own primary key. */
	public static String getDownFullName(QFilter where, String fullObjName, String pkName, boolean isMulTypeBasedata) {
		return fullObjName + '.' + pkName;
	}

	/** The parent-side property (root-qualified) that holds the keys of the child's rows. */
	public static String getUpFullName(SingleQuery child, SingleQuery parent) {
		// The join property of the child's entity item names the parent object and its property:
		// for example "bill" and "org" give "bill.org".
		EntityItemJoinProperty jp = child.getAllCtx().getEntityItem(child.getFullObjName()).joinProperty;
		return jp.getParentEntityItem().getFullObjectName() + '.' + jp.getParentOriginProperty().getName();
	}

	/** Restricts the parent to rows whose property at path holds one of the child's keys. */
	public static QFilter generateRoleUpCP(SingleQuery parent, SingleQuery child, String path, Set<Object> ids) {
		return new QFilter(path, "in", ids);
	}

	public static QFilter generateRoleUpQFilter(QFilter filter, QFilter added) {
		return filter.and(added);
	}

	/** The property a parsed filter field stands for, or null when it names none. */
	public static IDataEntityProperty getPropertyType(PropertyField field, QFilter filter, QContext ctx, String rootName, String fullObjectName) {
		if (field.getPeropertyType() != null) {
			return field.getPeropertyType();
		}
		try {
			EntityItem ei = ctx.getEntityItem(fullObjectName);
			// A lookup that fails is treated as naming no property.
			return ei == null ? null : ei.getPropertyItem(field.getName()).getPropertyType();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
