package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.PeekingDataSet;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * A SingleQuery as a node of the join tree (its parent is the query of the nearest enclosing
 * object), with the state the optimizer keeps while it passes keys between the nodes.
 */
public class QueryTreeNode {
	private SingleQuery query;
	private QueryTreeNode parent;
	private final List<QueryTreeNode> children = new ArrayList<>();
	private final boolean withOriginFilter;
	private boolean pkRoleOn;
	private boolean costRoleOn;
	private boolean lazyQuery;
	private boolean beenPushed;
	private boolean pushUp;
	private PeekingDataSet peekingDataSet;

	public QueryTreeNode(SingleQuery query) {
		this.query = query;
		// Captured when the node is built, before keys from other nodes are pushed into its query.
		this.withOriginFilter = query.withWhereFilter();
	}

	/**
	 * queries[0] is the root; every other query hangs under the query whose object path is the
	 * longest prefix of its own (the root when none is). A query marked as an EXISTS sub-query is
	 * also registered as a sub-query node of its parent's query.
	 */
	public static QueryTreeNode create(SingleQuery[] queries) {
		QueryTreeNode[] nodes = new QueryTreeNode[queries.length];
		for (int i = 0; i < queries.length; i++) {
			nodes[i] = new QueryTreeNode(queries[i]);
		}
		// Each query is compared with every other, so this is quadratic in the number of queries.
		for (int i = 1; i < queries.length; i++) {
			String name = queries[i].getFullObjName().toLowerCase(Locale.ENGLISH);
			QueryTreeNode parent = nodes[0];
			int len = 0;
			for (int j = 1; j < queries.length; j++) {
				String prefix = queries[j].getFullObjName().toLowerCase(Locale.ENGLISH);
				// Adding '.' keeps "bill.entry" from becoming parent of "bill.entryx"; queries[0]
				// is only the default, and the longest prefix wins.
				if (j != i && prefix.length() > len && name.startsWith(prefix + '.')) {
					parent = nodes[j];
					len = prefix.length();
				}
			}
			nodes[i].parent = parent;
			parent.children.add(nodes[i]);
			SingleQuery q = queries[i];
			if (q.isExistsSubquery()) {
				List<QueryTreeNode> subs = parent.query.getSubQueryNodes();
				// Removes any earlier entry for the same query so that a second create does not
				// register it twice.
				subs.removeIf(n -> n.query == q);
				subs.add(nodes[i]);
			}
		}
		return nodes[0];
	}

	/**
	 * Drops the child nodes (of this subtree) that select only their primary key, which the
	 * parent's foreign key already holds; true when any was dropped.
	 */
	public boolean reduceUnnessesaryJoin(QContext allCtx) {
		AtomicBoolean optimized = new AtomicBoolean();
		// The flag is set only when a node is dropped.
		new QueryOptimizeMate(new QueryOptimizater(new ORMOptimization(), new PropertyField[0], allCtx)).moveUpField(this, optimized);
		return optimized.get();
	}

	public SingleQuery getQuery() {
		return query;
	}

	public void setQuery(SingleQuery query) {
		this.query = query;
	}

	public List<QueryTreeNode> getChildren() {
		return children;
	}

	public QueryTreeNode getParent() {
		return parent;
	}

	/** Hangs the node under this one, taking it from its former parent. */
	public void addChild(QueryTreeNode child) {
		if (child.parent != null) {
			// Keeps the former parent's child list in step with this node.
			child.removeFromParent();
		}
		child.parent = this;
		children.add(child);
	}

	public void removeFromParent() {
		if (parent != null) {
			parent.children.remove(this);
			parent = null;
		}
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public void accept(QueryTreeNodeVisitor visitor) {
		// The visitor alone decides whether to descend into the children.
		visitor.visit(this);
	}

	public boolean isPkRoleOn() {
		return pkRoleOn;
	}

	public void setPkRoleOn(boolean pkRoleOn) {
		this.pkRoleOn = pkRoleOn;
	}

	public boolean isCostRoleOn() {
		return costRoleOn;
	}

	public void setCostRoleOn(boolean costRoleOn) {
		this.costRoleOn = costRoleOn;
	}

	public boolean isLazyQuery() {
		return lazyQuery;
	}

	public void setLazyQuery() {
		this.lazyQuery = true;
	}

	public boolean isBeenPushed() {
		return beenPushed;
	}

	public void setBeenPushed() {
		this.beenPushed = true;
	}

	public boolean isPushUp() {
		return pushUp;
	}

	public void setPushUp() {
		this.pushUp = true;
	}

	/** Whether the query had filters of its own before keys of other nodes were pushed into it. */
	public boolean isWithOriginFilter() {
		return withOriginFilter;
	}

	public boolean isWithInnerJoin() {
		return query.isInnerJoin();
	}

	/** A root may be queried first for cost only when it has no top limit to respect. */
	public boolean canRoleOnCostIfRoot() {
		// A negative top means no limit.
		return query.getTop() < 0;
	}

	public PeekingDataSet getPeekingDataSet() {
		return peekingDataSet;
	}

	public void setPeekingDataSet(PeekingDataSet peekingDataSet) {
		this.peekingDataSet = peekingDataSet;
	}

	public PeekingDataSet queryPeeking(String algoKey, int peekingSize) {
		return query.queryPeeking(algoKey, peekingSize);
	}

	@Override
	public String toString() {
		return query + (children.isEmpty() ? "" : children.toString());
	}
}
