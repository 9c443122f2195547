package kd.bos.orm.query.optimize;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * Finds the databases that serve each query of a tree, so that queries sharing one can be joined
 * in SQL.
 */
public class PrepareJoinDB {
	public static void prepare(QueryTreeNode root) {
		root.accept(new QueryTreeNodeDeepVisitor() {
			@Override
			protected void deepFirstVisit(QueryTreeNode node) {
				// Recomputed for every node, replacing any set already cached on its query.
				node.getQuery().setDBConfigSet(getDBConfigs(node.getQuery()));
			}
		});
	}

	/** The databases holding every table the query reads. */
	public static Set<DBConfig> getDBConfigs(SingleQuery query) {
		// Without a request context, the tenant and account are passed as null.
		RequestContext rc = RequestContext.get();
		Set<String> tables = query.getTables(true, true, true, true);
		return DataSourceFactory.getDBConfigs(rc == null ? null : rc.getTenantId(), query.getDBRoute().getRouteKey(),
				rc == null ? null : rc.getAccountId(), tables.toArray(new String[tables.size()]));
	}
}
