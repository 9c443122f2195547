package kd.bos.orm.query.optimize;

/**
 * Visits a whole subtree, children before their parent.
 */
public abstract class QueryTreeNodeDeepVisitor implements QueryTreeNodeVisitor {
	@Override
	public void visit(QueryTreeNode node) {
		// Walks the live child list, so deepFirstVisit must not add or remove children of a node
		// whose loop is still running.
		for (QueryTreeNode child : node.getChildren()) {
			child.accept(this);
		}
		deepFirstVisit(node);
	}

	protected abstract void deepFirstVisit(QueryTreeNode node);
}
