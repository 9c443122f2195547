package kd.bos.orm.query;

/**
 * Decides the truth of one condition while QFilter.eval walks the AND/OR structure.
 */
@FunctionalInterface
public interface QFilterEvaluator {
	/**
	 * True when this one condition holds; AND and OR are resolved by QFilter.eval, not here.
	 */
	boolean evaluate(QFilter filter);
}
