/*
 * Declares the full ORM entry point for entities named by string: writing DynamicObjects (insert,
 * update, save, delete), lookups by key or by a QFilter array, queries returning a
 * DynamicObjectCollection or a DataSet, counts and aggregates, metadata access, new objects and
 * key generation. Only create() has a body here; it binds the interface to ORMImpl, which supplies
 * every other method. Single-object overloads return a boolean or an Object, while array and List
 * overloads return an int or a List.
 */
package kd.bos.orm;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.multi.MultiQuery;

/**
 * The ORM engine: save, delete, load and query entities by entity name.
 */
public interface ORM {
	/**
	 * Builds a new ORMImpl on every call rather than returning a shared instance.
	 */
	static ORM create() {
		return new ORMImpl();
	}

	/**
	 * Returns an ORMHint, which holds the per-path join hints, the language and the query flags.
	 */
	ORMHint hint();

	ORMOptimization optimization();

	/**
	 * Insert comes in three shapes: one object returns an Object, while an array or a List returns
	 * a List of Objects.
	 */
	Object insert(DynamicObject obj);

	List<Object> insert(DynamicObject[] objs);

	List<Object> insert(List<DynamicObject> objs);

	boolean update(DynamicObject obj);

	int update(DynamicObject[] objs);

	int update(List<DynamicObject> objs);

	/**
	 * Save takes the same three input shapes as insert: one object, an array or a List.
	 */
	Object save(DynamicObject obj);

	List<Object> save(DynamicObject[] objs);

	List<Object> save(List<DynamicObject> objs);

	/**
	 * Delete takes loaded objects, or an entity name with one key, several keys or a QFilter
	 * array; the single forms return a boolean and the others an int.
	 */
	boolean delete(DynamicObject obj);

	int delete(DynamicObject[] objs);

	int delete(List<DynamicObject> objs);

	boolean delete(String entityName, Object id);

	int delete(String entityName, Object[] ids);

	int delete(String entityName, List<Object> ids);

	int delete(String entityName, QFilter[] filters);

	boolean exists(String entityName, Object id);

	boolean exists(String entityName, QFilter[] filters);

	/**
	 * getById takes one key, getByIds takes a List of keys, and getByFilter takes QFilter
	 * conditions with optional orderBys text and a top value.
	 */
	DynamicObject getById(String entityName, Object id);

	DynamicObjectCollection getByIds(String entityName, List<Object> ids);

	DynamicObjectCollection getByFilter(String entityName, QFilter[] filters);

	DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys);

	DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top);

	DynamicObject queryOne(String entityName, QFilter[] filters);

	DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters);

	/**
	 * This overload takes OQL text with positional params in place of an entity name and filters.
	 */
	DynamicObject queryOne(String oql, Object[] params);

	DynamicObjectCollection query(String entityName, QFilter[] filters);

	DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters);

	DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys);

	DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top);

	DynamicObjectCollection query(String oql, Object[] params);

	/**
	 * Receives the query as a Callable that produces the DataSet, rather than as its separate
	 * pieces.
	 */
	DataSet queryDataSetAlone(Callable<DataSet> query);

	/**
	 * Each queryDataSet overload takes an algoKey first. Some take a top value and others take
	 * from and length, and either kind may also take a Distinctable.
	 */
	DataSet queryDataSet(String algoKey, String oql, Object[] params);

	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters);

	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys);

	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top);

	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top, Distinctable distinctable);

	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length);

	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable);

	DataSet pageQueryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable);

	/**
	 * The count overloads add selectFields, then a Distinctable, then a top value.
	 */
	int count(String algoKey, String entityName, QFilter[] filters);

	int count(String algoKey, String entityName, String selectFields, QFilter[] filters);

	int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct);

	int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct, int top);

	/**
	 * Without groupFields, aggregate returns one Object array; with them, it returns a DataSet.
	 */
	Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters);

	DataSet aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters, String[] groupFields);

	RowMeta createRowMeta(String entityName, String selectFields);

	IDataEntityType getDataEntityType(String entityNamePath);

	void setDataEntityType(String entityName, IDataEntityType dt);

	/**
	 * New objects are made from an entity name, from a DynamicObjectType, or from an entity name
	 * plus an id.
	 */
	DynamicObject newDynamicObject(String entityName);

	DynamicObject newDynamicObject(DynamicObjectType type);

	DynamicObject newDynamicObject(String entityName, Object id);

	void clearDirty(DynamicObject obj);

	void clearDirty(DynamicObjectCollection cc);

	DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds);

	DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int begin, int length);

	DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> ds, RowMeta rowMeta, int begin, int length);

	DynamicObjectCollection toPlainDynamicObjectCollection(CachedDataSet cds, int begin, int length);

	Object setPrimaryKey(DynamicObject obj);

	/**
	 * Key generation gives long or String keys, either one or count of them, for an entity name or
	 * its IDataEntityType.
	 */
	long genLongId(String entityName);

	long genLongId(IDataEntityType dt);

	long[] genLongIds(String entityName, int count);

	long[] genLongIds(IDataEntityType dt, int count);

	String genStringId(String entityName);

	String genStringId(IDataEntityType dt);

	String[] genStringIds(String entityName, int count);

	String[] genStringIds(IDataEntityType dt, int count);

	/**
	 * Returns the SqlTreeNode for OQL text, or for the entity-name form with from and length and
	 * an optional Distinctable.
	 */
	SqlTreeNode getQuerySql(String oql, Object[] params);

	SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length);

	SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable);

	boolean isQueryInSameDB(String entityName, String selectFields, QFilter[] filters);

	int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters, String orderBys);

	String getEntityTypeCacheDumpString();

	/**
	 * Takes the same entity name, fields and filters as query and returns a MultiQuery.
	 */
	MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters);
}
