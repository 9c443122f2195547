package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The order in which the nodes of a query tree are peeked before joining.
 */
public class QueryOrders {
	private final List<QueryTreeNode> nodes;

	private QueryOrders(List<QueryTreeNode> nodes) {
		this.nodes = nodes;
	}

	/**
	 * The nodes named by the caller's object paths (relative to the root, or root-qualified), in
	 * that order; paths without a node are ignored.
	 */
	public static QueryOrders customerOrders(List<String> orders, QueryTreeNode root) {
		List<QueryTreeNode> all = all(root);
		List<QueryTreeNode> ret = new ArrayList<>();
		if (orders != null) {
			String rootName = root.getQuery().getFullObjName();
			for (String path : orders) {
				for (QueryTreeNode node : all) {
					String name = node.getQuery().getFullObjName();
					// Each node is taken at most once; a trimmed path is matched ignoring case, as
					// written or under the root: with root "bill", "entry" matches "bill.entry".
					if (!ret.contains(node) && (name.equalsIgnoreCase(path.trim()) || name.equalsIgnoreCase(rootName + '.' + path.trim()))) {
						ret.add(node);
					}
				}
			}
		}
		return new QueryOrders(ret);
	}

	/** Every node, breadth first, those with filters of their own first. */
	public static QueryOrders defaultOrders(QueryTreeNode root) {
		List<QueryTreeNode> all = all(root);
		// List.sort is stable, so breadth-first order holds within each group; false sorts first,
		// which puts nodes with filters ahead.
		all.sort(Comparator.comparing(n -> !n.getQuery().withWhereFilter()));
		return new QueryOrders(all);
	}

	private static List<QueryTreeNode> all(QueryTreeNode root) {
		List<QueryTreeNode> all = new ArrayList<>();
		all.add(root);
		// The list grows while it is walked, which gives breadth-first order.
		for (int i = 0; i < all.size(); i++) {
			all.addAll(all.get(i).getChildren());
		}
		return all;
	}

	public boolean effect() {
		return !nodes.isEmpty();
	}

	public List<QueryTreeNode> getOrderQueryTreeNode() {
		return nodes;
	}
}
