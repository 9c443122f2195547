package kd.bos.orm.query.optimize;

/**
 * Visits one node of a query tree; a visitor recurses into the children itself.
 */
public interface QueryTreeNodeVisitor {
	/**
	 * The node's accept does not recurse, so each implementation walks the children itself.
	 */
	void visit(QueryTreeNode node);
}
