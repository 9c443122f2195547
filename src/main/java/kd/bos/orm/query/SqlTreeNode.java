package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.multi.SingleQuery;

/**
 * The SQL of a query tree: one request per single query, each under the query whose object path
 * is the nearest prefix of its own (the first query is the root).
 */
public class SqlTreeNode {
	private final String fullObjName;
	private final SqlRequest request;
	private final List<SqlTreeNode> children = new ArrayList<>();

	private SqlTreeNode(SingleQuery query) {
		this.fullObjName = query.getFullObjName();
		this.request = query.getQuerySql();
	}

	public static SqlTreeNode create(SingleQuery[] queries) {
		List<SqlTreeNode> nodes = new ArrayList<>(queries.length);
		for (SingleQuery q : queries) {
			SqlTreeNode node = new SqlTreeNode(q), parent = null;
			for (SqlTreeNode n : nodes) {
				// The trailing dot keeps "a.bc" from counting as a child of "a.b". Of several
				// matching prefixes the longest wins, so a query goes under its nearest ancestor.
				if (node.fullObjName.startsWith(n.fullObjName + '.')
						&& (parent == null || n.fullObjName.length() > parent.fullObjName.length())) {
					parent = n;
				}
			}
			// Only earlier queries can be parents, so an ancestor must come before its descendants
			// in the array. A query with no matching prefix hangs under the first query.
			if (!nodes.isEmpty()) {
				(parent == null ? nodes.get(0) : parent).children.add(node);
			}
			nodes.add(node);
		}
		// An empty array gives null.
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	public SqlRequest getSqlRequest() {
		return request;
	}

	public List<SqlTreeNode> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, "");
		return sb.toString();
	}

	private void append(StringBuilder sb, String indent) {
		// Multi-line SQL is indented to the node's depth.
		sb.append(indent).append(fullObjName).append(": ").append(request.getSql().replace("\r\n", "\n" + indent))
				.append('\n');
		for (SqlTreeNode child : children) {
			child.append(sb, indent + "  ");
		}
	}
}
