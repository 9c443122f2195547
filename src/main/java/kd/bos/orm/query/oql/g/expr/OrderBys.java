/*
 * Splits OQL order text into items, then turns each item into an OrderByInfo under the given root
 * entity, reading an optional trailing direction word.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertySegExpress;

/**
 * An OQL order list: comma-separated "expression [ASC|DESC]".
 */
public class OrderBys {
	private final List<String> items;

	private OrderBys(List<String> items) {
		this.items = items;
	}

	public static OrderBys parseFrom(String text) {
		return new OrderBys(SelectFields.split(text));
	}

	public List<OrderByInfo> createOrderInfos(String rootEntityName) {
		List<OrderByInfo> ret = new ArrayList<>(items.size());
		for (String item : items) {
			List<String> ts = PropertySegExpress.tokenize(item);
			String last = ts.get(ts.size() - 1);
			boolean desc = "desc".equalsIgnoreCase(last);
			// For "entry.qty DESC" the tokens are "entry.qty" and "DESC", so the item is cut to
			// "entry.qty" and desc is true; an item with only one token is never cut.
			if (ts.size() > 1 && (desc || "asc".equalsIgnoreCase(last))) {
				item = item.substring(0, item.length() - last.length()).trim();
			}
			ret.add(new OrderByInfo(rootEntityName, item, desc));
		}
		return ret;
	}
}
