package kd.bos.orm.query.multi;

import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;

/**
 * Readies a join-SQL filter for being appended verbatim after the joins of its query: its own and
 * its nested join SQL must be JOIN clauses, the nested ones AND-connected; the text is trimmed.
 */
public class QFilterJoinSQLTransFunction implements Function<QFilter, QFilter> {
	/**
	 * The whole trimmed text must be one join clause; case is ignored and '.' spans line breaks.
	 */
	private static final Pattern JOIN = Pattern.compile("(?is)(inner|left|right|full|cross)(\\s+outer)?\\s+join\\s.+");

	@Override
	public QFilter apply(QFilter filter) {
		check(filter);
		for (QFilter.QFilterNest nest : filter.getNests(true)) {
			if (nest.getFilter().isJoinSQLFilter()) {
				// A nested join SQL filter has to be AND-connected: an OR cannot be expressed by
				// appending a JOIN.
				if (!nest.isAnd()) {
					throw new IllegalArgumentException("Join filter cann't be or: " + filter);
				}
				check(nest.getFilter());
			}
		}
		return filter;
	}

	private static void check(QFilter f) {
		QParameter qp = f.__getSelfDefinedQParameter();
		if (f.isJoinSQLFilter() && qp != null) {
			String sql = qp.getSql().trim();
			if (!JOIN.matcher(sql).matches()) {
				throw new IllegalArgumentException("Not a join clause: " + sql);
			}
			// The filter gets the trimmed text; its parameters are carried over.
			f.__setSelfDefinedQParameter(new QParameter(sql, qp.getParameters()));
		}
	}
}
