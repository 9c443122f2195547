/*
 * Holds the query arguments in package-private fields that MultiQueryBuilder reads directly. The
 * builder copies each filter before compiling it, so the caller's filter objects are not
 * rewritten.
 */
package kd.bos.orm.query.multi;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

/**
 * The arguments of one ORM query, as MultiQueryBuilder reads them; joinFilters collects the join
 * filters the filter transforms add.
 */
class MultiQueryParameter {
	final DBRoute dbRoute;
	final IDataEntityType entityType;
	final String selectFields;
	/**
	 * When true, the builder also selects the root's key and the key of each entry or multi-select
	 * row on the way to a select field.
	 */
	final boolean shouldSelectPK;
	final QFilter[] filters;
	final String groupBys;
	final QFilter[] havings;
	final String orderBys;
	/**
	 * Paging applies only to the root query; the builder gives every other SingleQuery top -1,
	 * start 0 and limit 0.
	 */
	final int top;
	final int start;
	final int limit;
	final Map<String, IDataEntityType> entityTypeCache;
	final ORMHint ormHint;
	final ORMOptimization optimization;
	/**
	 * Only when this is null, and privacy is on with no aggregates or group by, does the builder
	 * add the owner keys that privacy values are read by.
	 */
	final Distinctable distinct;
	/**
	 * The builder reads this after running the multi-type transform over the where filters,
	 * because that run may fill it; it stays null when nothing was added.
	 */
	QFilter[] joinFilters;

	MultiQueryParameter(DBRoute dbRoute, IDataEntityType entityType, String selectFields, boolean shouldSelectPK,
			QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int top, int start, int limit,
			Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, ORMOptimization optimization,
			Distinctable distinct) {
		this.dbRoute = dbRoute;
		this.entityType = entityType;
		this.selectFields = selectFields;
		this.shouldSelectPK = shouldSelectPK;
		this.filters = filters;
		this.groupBys = groupBys;
		this.havings = havings;
		this.orderBys = orderBys;
		this.top = top;
		this.start = start;
		this.limit = limit;
		this.entityTypeCache = entityTypeCache;
		this.ormHint = ormHint;
		this.optimization = optimization;
		this.distinct = distinct;
	}
}
