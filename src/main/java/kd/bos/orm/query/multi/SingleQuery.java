/*
 * Builds and runs one SQL statement for a single entity object and the tables joined to it, as one
 * piece of a larger ORM query. The constructor derives a per-query QContext from the shared one
 * and builds a QueryParameter at once: the SQL text, a flat parameter array and the where filter
 * it used. The query methods may then swap large IN filters for temporary tables, audit filters
 * and drop inner fields, rebuilding the SQL whenever a step sets shouldRebuildSQL, before running
 * it through DBExt and wrapping the result for privacy fields. The opt* methods return new
 * instances that share the same filter maps and carry over runtime state.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.audit.sql.ForbidExpressPropertyFilter;
import kd.bos.audit.sql.ForbidPKRangeFilter;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.db.DB;
import kd.bos.db.DBExt;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.DataSetDataType;
import kd.bos.db.PeekingDataSet;
import kd.bos.db.QueryMeta;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.MergeDBBeacon;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.cache.CacheableLazyQueryHashJoinDataSet;
import kd.bos.orm.query.cache.QueryHashJoinDataSetContext;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.hugein.HugeInUtil;
import kd.bos.orm.query.optimize.JoinDBTodo;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.privacy.PrivacyDataQuery;
import kd.bos.orm.query.privacy.PrivacyDataSet;
import kd.bos.orm.query.privacy.PrivacyFieldInfo;
import kd.bos.orm.query.privacy.PrivacyPeekingDataSet;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.util.Pair;

public class SingleQuery {

   /**
    * Ends in a space; query() uses this length to cut the keyword off the built SQL before putting
    * TOP or a parallel hint behind it.
    */
   public static final String SQL_KEY_SELECT = "SELECT ";
   private static final String SQL_KEY_DISTINCT = "DISTINCT ";
   private static final String SQL_KEY_SELECT_DISTINCT = "SELECT DISTINCT ";
   /**
    * Read on every SQL build; the observer in the static block can change it at runtime. When
    * true, extend and multi-language joins may take ON filters if the whole query is AND-only.
    */
   private static boolean ENABLE_INNERJOIN = true;
   /**
    * Picks sortByWords over sortByOnCondition in sortJoinTable; also changed at runtime by a
    * configuration observer.
    */
   private static boolean SORT_JOINTABLE_BYWORDS = false;
   /**
    * Read once from the system property orm.optimize.langmaintable, default true; when false,
    * tryReplaceMainByLang always returns the empty result.
    */
   private static final boolean ENABLE_OPTIMIZE_LANG_MAINTABLE;
   private static final Log log;
   /**
    * Shared no-op result of tryReplaceMainByLang: no join replacements, no FROM replacement, and
    * close does nothing.
    */
   private static final SingleQuery.LangReplaceMain empty_LangReplaceMain;
   private IDataEntityType entityType;
   private String fullObjName;
   /**
    * Replaced by removeInnerField and rebuildSelectFields, which then set shouldRebuildSQL so the
    * next build matches the new column list.
    */
   private PropertyField[] selectFields;
   /**
    * Keyed by full object path (for example root.entry). The map object is passed on, not copied,
    * to every query built by the opt* methods, so optInFilter's writes are seen by all of them.
    */
   private Map<String, QFilter> allJoinFilterMap;
   /**
    * Shared in the same way; optResetFilter and optRebuildFields(String, QFilter) put into it,
    * which changes every query holding this map.
    */
   private Map<String, QFilter> allFilterMap;
   /**
    * Objects whose having and join-on filters this query applies. It starts with fullObjName and
    * grows through inheriteQueryRuntimeInfo when queries are merged or rebuilt.
    */
   private Set<String> curFilterObjSet;
   private List<PropertyField> performJoinFieldList;
   private List<OrderByInfo> allOrderByList;
   private List<GroupByInfo> allGroupByList;
   private Map<String, QFilter> allHavingFilterMap;
   /**
    * With start and limit, bounds the rows only when the query runs as the final single query; a
    * limit above zero takes precedence over top.
    */
   private int top;
   private int start;
   private int limit;
   private DBRoute dbRoute;
   private String parentFK;
   private QContext allCtx;
   private QContext ctx;
   /**
    * Objects this SQL covers: the main object, every joined object that is neither extend nor
    * multi-language, and the objects the context reports as selected. getWhereFilter and the
    * order-by and group-by lists are chosen by it, so it grows during each build.
    */
   private Set<String> myFullObjNameSet = new HashSet();
   /**
    * Current SQL and parameters; replaced by createQueryParameter whenever a rebuild is needed.
    */
   private SingleQuery.QueryParameter queryParameter = null;
   private boolean withUserOriginFilter = false;
   private boolean isForceInnerJoin = false;
   private Set<QFilter> usedFilterAndHavingSet;
   /**
    * When set, query() returns an empty data set built from selectFields without reaching the
    * database.
    */
   private boolean emptyQuery;
   /**
    * When false, no ORDER BY is written and the order-by checks for main-table replacement are
    * skipped.
    */
   private boolean orderByOnSQL;
   private Set<DBConfig> dbConfigSet;
   /**
    * Set by any step that changes filters, fields or joins after the last build;
    * createQueryParameter clears it in its finally block.
    */
   private boolean shouldRebuildSQL;
   /**
    * Recomputed on every build and passed on to table-name lookups so cross-database table names
    * can be used.
    */
   private boolean isWithCrossDBObjectOrFilter;
   private boolean shouldSelectPk;
   /**
    * A copy of the last filter seen by optInFilter whose value is a MultiBaseDataFilterValue.
    */
   private QFilter multiTypeQFilter;
   private boolean existsSubquery;
   private SingleQuery subQuey;
   /**
    * Lower-case table name to lower-case object path, filled while FROM and JOIN are written; a
    * language table used as FROM maps to the path plus "_l".
    */
   private Map<String, String> tableToEntity;
   /**
    * Kept as-is by the opt* methods, which store it aside and put it on the new instance after
    * construction.
    */
   private List<QueryTreeNode> subQueryNodes;
   private QFilter existsQFilter;
   private static final SingleQuery.ExtendReplaceMain empty_ExtendReplaceMain;

   /**
    * Same as the full constructor with initQueryParameter true, so the context handles all
    * filters, orders and groups itself.
    */
   private SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName, PropertyField[] selectFields, List<PropertyField> performJoinFieldList, Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap, List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList, Map<String, QFilter> allHavingFilterMap, int top, int start, int limit, QContext allCtx, boolean withUserOriginFilter, boolean orderByOnSQL) {
      this(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList, allJoinFilterMap, allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx, withUserOriginFilter, true, orderByOnSQL);
   }

   /**
    * shouldSelectPk is only read by the merge helpers, so setting it after the SQL is built leaves
    * that SQL unchanged.
    */
   SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName, PropertyField[] selectFields, List<PropertyField> performJoinFieldList, Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap, List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList, Map<String, QFilter> allHavingFilterMap, int top, int start, int limit, QContext allCtx, boolean withUserOriginFilter, boolean initQueryParameter, boolean orderByOnSQL, boolean shouldSelectPk) {
      this(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList, allJoinFilterMap, allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx, withUserOriginFilter, initQueryParameter, orderByOnSQL);
      this.shouldSelectPk = shouldSelectPk;
   }

   /**
    * Stores the inputs, builds the per-query context and builds the SQL at once, so every instance
    * has a usable queryParameter as soon as it is created.
    */
   SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName, PropertyField[] selectFields, List<PropertyField> performJoinFieldList, Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap, List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList, Map<String, QFilter> allHavingFilterMap, int top, int start, int limit, QContext allCtx, boolean withUserOriginFilter, boolean initQueryParameter, boolean orderByOnSQL) {
      this.curFilterObjSet = new HashSet();
      this.usedFilterAndHavingSet = new HashSet();
      this.emptyQuery = false;
      this.orderByOnSQL = true;
      this.shouldRebuildSQL = false;
      this.isWithCrossDBObjectOrFilter = false;
      this.existsSubquery = false;
      this.tableToEntity = new HashMap();
      this.subQueryNodes = new ArrayList();
      this.parentFK = parentFK;
      this.entityType = entityType;
      this.fullObjName = fullObjName;
      this.selectFields = selectFields;
      this.performJoinFieldList = performJoinFieldList;
      this.allJoinFilterMap = allJoinFilterMap;
      this.allFilterMap = allFilterMap;
      this.allOrderByList = allOrderByList;
      this.allGroupByList = allGroupByList;
      this.allHavingFilterMap = allHavingFilterMap;
      this.withUserOriginFilter = withUserOriginFilter;
      this.orderByOnSQL = orderByOnSQL;
      this.top = top;
      this.start = start;
      this.limit = limit;
      // The main object is always in this set, so its own having and join-on filters are always
      // applied.
      this.curFilterObjSet.add(fullObjName);
      // The stored route is whatever ReuseDBRoute.useDBRoute returns for this entity type and the
      // given route.
      this.dbRoute = ReuseDBRoute.useDBRoute(entityType, dbRoute);
      this.allCtx = allCtx;
      // initQueryParameter false becomes the context's silence flag for handling all filters,
      // orders and groups.
      boolean silenceHandleAllFilterAndOrderAndGroupBy = !initQueryParameter;
      MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();
      // The per-query context shares the entity type cache, hint, distinct rule and simple alias
      // map of allCtx, and keeps allCtx as its parent.
      this.ctx = new QContext(entityType, fullObjName, selectFields, allCtx.getEntityTypeCache(), allCtx.getORMHint(), allCtx.getDistinctable(), silenceHandleAllFilterAndOrderAndGroupBy, allCtx.getSimpleEntityAliasMap(), allCtx);
      TenantAccountCrossDBRuntime.parseEntityTables(entityType, allCtx.getEntityTypeCache());
      // Last step on purpose: building the SQL needs ctx, dbRoute and all fields above to be set.
      this.queryParameter = this.createQueryParameter();
   }

   /**
    * A peeking size of -1 asks for a plain DataSet; inner fields are dropped only when
    * finallySingleQuery is true.
    */
   public DataSet query(String algoKey, boolean finallySingleQuery) {
      return (DataSet)this.query(algoKey, finallySingleQuery, -1, true);
   }

   /**
    * Runs as the final query, so TOP is applied, and inner fields are kept.
    */
   public DataSet queryWithTop(String algoKey) {
      return (DataSet)this.query(algoKey, true, -1, false);
   }

   public DataSet queryWithTop(String algoKey, boolean removeInnerField) {
      return (DataSet)this.query(algoKey, true, -1, removeInnerField);
   }

   /**
    * Peeks without TOP and keeps inner fields.
    */
   public PeekingDataSet queryPeeking(String algoKey, int peekingSize) {
      return (PeekingDataSet)this.query(algoKey, false, peekingSize, false);
   }

   /**
    * The work is handed to CacheableLazyQueryHashJoinDataSet with this query and the threshold;
    * algoKey is not used here.
    */
   public PeekingDataSet queryPeekingForLazyHashJoin(String algoKey, int roleOnCostThreshold) {
      return CacheableLazyQueryHashJoinDataSet.queryPeekingForHashJoin(this, new QueryHashJoinDataSetContext(roleOnCostThreshold));
   }

   public PeekingDataSet queryPeekingWithTop(String algoKey, int peekingSize) {
      return (PeekingDataSet)this.query(algoKey, true, peekingSize, false);
   }

   /**
    * Overwrites top, start and limit on this instance for good. With queryTop 50 the SQL gets
    * "SELECT TOP 50,0 ..." because limit is above zero.
    */
   public PeekingDataSet queryPeekingWithTopForLazyQuery(String algoKey, int peekingSize, int queryTop) {
      this.top = queryTop;
      this.start = 0;
      this.limit = queryTop;
      return this.queryPeekingWithTop(algoKey, peekingSize);
   }

   /**
    * Order matters: huge-IN handling may replace queryParameter, auditing reads the SQL, inner
    * fields are dropped, a pending rebuild is done, and only then is TOP or a hint put on the
    * text. Temporary resources get onQueried whether the database call works or fails.
    */
   private Object query(String algoKey, boolean finallySingleQuery, int peekingSize, boolean removeInnerField) {
      JoinDBTodo.test();
      // Any peeking size above zero gives a PeekingDataSet; zero or less gives a DataSet.
      boolean peeking = peekingSize > 0;
      if (this.emptyQuery) {
         return peeking ? EmptyDataSet.createEmptyPeekingDataSet(algoKey, this.selectFields) : EmptyDataSet.createEmptyDataSet(algoKey, this.selectFields);
      } else {
         // Must run before the SQL text is read, since it may rebuild queryParameter; the result
         // holds temporary tables or is null when nothing was rewritten.
         AutoRelease autoRelease = this.optInFilter();
         // Audits the SQL as it stands now, after any huge-IN rewrite.
         this.auditFilter();
         // Skips the database when the where filter holds 1!=1 and every nest is AND. For "a=1 AND
         // 1!=1" an empty set is returned; for "a=1 OR 1!=1" the flag drops to false and the query
         // runs.
         if (QueryConfig.isOneNotEqualsOneEnable()) {
            QFilter whereQFilter = this.queryParameter.genQueryParameterWhereQFilter;
            if (whereQFilter != null) {
               // an all-AND filter containing 1!=1 can never match
               boolean flag = whereQFilter.toQParameter(this.ctx).getSql().contains("1!=1");
               // getNests(true) covers nested filters at every depth, so one OR anywhere stops the
               // short cut.
               List<QFilter.QFilterNest> nests = whereQFilter.getNests(true);
               for (QFilter.QFilterNest nest : nests) {
                  if (!nest.isAnd()) {
                     flag = false;
                     break;
                  }
               }

               if (flag) {
                  log.info("查询语句不执行:\n" + this.queryParameter.getSql());
                  return peeking ? EmptyDataSet.createEmptyPeekingDataSet(algoKey, this.selectFields) : EmptyDataSet.createEmptyDataSet(algoKey, this.selectFields);
               }
            }
         }

         // Only drops inner fields when both flags are true; if any are dropped, shouldRebuildSQL
         // is set.
         this.removeInnerField(finallySingleQuery, removeInnerField);
         // A where filter with EXISTS always forces a fresh build before the run.
         if (this.containsExists(this.queryParameter.genQueryParameterWhereQFilter)) {
            this.shouldRebuildSQL = true;
         }

         if (this.shouldRebuildSQL) {
            this.queryParameter = this.createQueryParameter();
         }

         // Read only after any rebuild, so the TOP prefix goes onto the final text.
         String sql = this.queryParameter.sql;
         // A negative top means no row bound. With limit 20 and start 40 the text becomes "SELECT
         // TOP 20,40 ..."; with limit 0 and top 100 it becomes "SELECT TOP 100 ..."; DISTINCT is
         // kept in front of TOP.
         if (finallySingleQuery && this.top >= 0) {
            if (sql.startsWith(SQL_KEY_SELECT_DISTINCT)) {
               if (this.limit > 0) {
                  sql = "SELECT DISTINCT TOP " + this.limit + "," + this.start + ' ' + sql.substring(SQL_KEY_SELECT_DISTINCT.length());
               } else {
                  sql = "SELECT DISTINCT TOP " + this.top + ' ' + sql.substring(SQL_KEY_SELECT_DISTINCT.length());
               }
            } else if (this.limit > 0) {
               sql = "SELECT TOP " + this.limit + "," + this.start + ' ' + sql.substring(SQL_KEY_SELECT.length());
            } else {
               sql = "SELECT TOP " + this.top + ' ' + sql.substring(SQL_KEY_SELECT.length());
            }
         }

         // substring keeps the space after SELECT, so "SELECT TOP 10 a" becomes "SELECT " + hint +
         // " TOP 10 a", with the hint ahead of any TOP.
         boolean withParallel = QueryConfig.isParallelAlwaysEnable();
         if (withParallel) {
            sql = SQL_KEY_SELECT + QueryConfig.getParallelHint() + sql.substring(SQL_KEY_SELECT.length() - 1);
         }

         // The marker comment goes in front of every statement this class runs.
         final String fullSQL = "/*ORM*/ " + sql;

         Object ret;
         try {
            if (peeking) {
               PeekingDataSet pds;
               // With the query-alone hint, the call runs inside DB.queryAlone; the statement and
               // parameters are the same either way.
               if (this.ctx.getORMHint().isQueryAlone()) {
                  pds = DB.queryAlone(() -> {
                     return DBExt.queryPeekingDataSet(algoKey, this.dbRoute, fullSQL, this.queryParameter.params, peekingSize, this.createQueryMeta());
                  });
               } else {
                  pds = DBExt.queryPeekingDataSet(algoKey, this.dbRoute, fullSQL, this.queryParameter.params, peekingSize, this.createQueryMeta());
               }

               // The huge-IN resources are passed on so a privacy wrapper can release them when it
               // closes.
               ret = this.handPrivacyData(pds, autoRelease, this.dbRoute, this.ctx.getORMHint().getCacheSize());
            } else {
               DataSet ds;
               if (this.ctx.getORMHint().isQueryAlone()) {
                  ds = DB.queryAlone(() -> {
                     return DBExt.queryDataSet(algoKey, this.dbRoute, fullSQL, this.queryParameter.params, this.createQueryMeta());
                  });
               } else {
                  ds = DBExt.queryDataSet(algoKey, this.dbRoute, fullSQL, this.queryParameter.params, this.createQueryMeta());
               }

               ret = this.handPrivacyData(ds, autoRelease, this.dbRoute, this.ctx.getORMHint().getCacheSize());
            }
         } catch (Exception e) {
            // Exceptions pass through unchanged; the finally block still tells the resources the
            // query has finished.
            throw e;
         } finally {
            if (autoRelease != null) {
               autoRelease.onQueried();
            }

         }

         return ret;
      }
   }

   /**
    * Returns the input set unchanged when privacy is off, when no result column is a privacy
    * field, or when anything throws (the error is logged). Otherwise it wraps the set, and the
    * wrapper releases the huge-IN resources just before it closes.
    */
   private PeekingDataSet handPrivacyData(PeekingDataSet pds, final AutoRelease autoRelease, final DBRoute dbRoute, Integer cacheSize) {
      try {
         if (!ORMConfig.PRIVACY_ENABLE.getBoolean()) {
            return pds;
         } else {
            // The primary key alias and the main entity's full name go to PrivacyDataQuery to find
            // which result columns are privacy fields.
            String pkAlias = PrivacyDataQuery.getPkAlias(this.selectFields, this.entityType);
            Map<String, PrivacyFieldInfo> privacyFields = PrivacyDataQuery.getPrivacyFields(pds.getRowMeta(), this.selectFields, this.allCtx.getMainEntityItem().getFullObjectName(), pkAlias, this.allCtx);
            // A null or empty map means no privacy column, so no wrapper is made.
            if (privacyFields != null && !privacyFields.isEmpty()) {
               PrivacyPeekingDataSet ppds = new PrivacyPeekingDataSet(pds, pkAlias, dbRoute, this.entityType.getAlias(), privacyFields, cacheSize);
               if (autoRelease != null) {
                  ppds.addListener(new DataSet.Listener() {
                     public void beforeClosed() {
                        autoRelease.close();
                     }
                  });
               }

               return ppds;
            } else {
               return pds;
            }
         }
      } catch (Exception e) {
         log.error("handle privacy field error", e);
         return pds;
      }
   }

   /**
    * DataSet version of the method above, with the same rules: unchanged on disabled privacy, no
    * privacy field or any exception; wrapped otherwise, with the resources released just before
    * the wrapper closes.
    */
   private DataSet handPrivacyData(DataSet ds, final AutoRelease autoRelease, final DBRoute dbRoute, Integer cacheSize) {
      try {
         if (!ORMConfig.PRIVACY_ENABLE.getBoolean()) {
            return ds;
         } else {
            String pkAlias = PrivacyDataQuery.getPkAlias(this.selectFields, this.entityType);
            Map<String, PrivacyFieldInfo> privacyFields = PrivacyDataQuery.getPrivacyFields(ds.getRowMeta(), this.selectFields, this.allCtx.getMainEntityItem().getFullObjectName(), pkAlias, this.allCtx);
            if (privacyFields != null && !privacyFields.isEmpty()) {
               PrivacyDataSet ppds = new PrivacyDataSet(ds, pkAlias, dbRoute, this.entityType.getAlias(), privacyFields, cacheSize);
               if (autoRelease != null) {
                  ppds.addListener(new DataSet.Listener() {
                     public void beforeClosed() {
                        autoRelease.close();
                     }
                  });
               }

               return ppds;
            } else {
               return ds;
            }
         }
      } catch (Exception e) {
         log.error("handle privacy field error", e);
         return ds;
      }
   }

   /**
    * Rewrites large IN filters as temporary tables or table variables, but only when huge-IN
    * optimisation is on and its type is not split_in. Returns null when nothing needs releasing,
    * one AutoRelease when one table was made, or a composite that forwards close and onQueried to
    * each in list order.
    */
   public AutoRelease optInFilter() {
      if (HugeInConfig.isEnableOpt() && HugeInConfig.getOptType() != HugeInConfig.OptType.split_in) {
         try {
            final List<AutoRelease> all = new ArrayList();
            Set<String> objNameSet = new HashSet();
            objNameSet.addAll(this.getCurFilterObjSet());
            // Sorts the context's own list in place, so parents come before the entry tables
            // joined under them in the loop below.
            this.sortJoinTable(this.ctx.getJoinTableList());
            List<JoinTableInfo> joinTableList = this.ctx.getJoinTableList();
            // entry tables below the filtered objects share their filters
            for (JoinTableInfo jti : joinTableList) {
               String joinObjectFullName = jti.getTableAlias();
               boolean shouldAdd = false;
               for (String name : objNameSet) {
                  if (joinObjectFullName.startsWith(name + ".") && ORMConfiguration.isEntryEntityType(jti.getEntityItem().entityType)) {
                     shouldAdd = true;
                     break;
                  }
               }

               if (shouldAdd) {
                  objNameSet.add(joinObjectFullName);
               }
            }

            // Where and having filters of every collected object are handled; objects without
            // filters are skipped.
            for (String objName : objNameSet) {
               QFilter whereFilter = this.allFilterMap.get(objName);
               if (whereFilter != null) {
                  this.optInFilter(whereFilter, all);
               }

               QFilter havingFilter = this.allHavingFilterMap.get(objName);
               if (havingFilter != null) {
                  this.optInFilter(havingFilter, all);
               }
            }

            // When resources were made the SQL is rebuilt here. Table-variable rewrites add
            // nothing to the list but set shouldRebuildSQL, which query() acts on later.
            if (all.isEmpty()) {
               return null;
            } else if (all.size() == 1) {
               this.queryParameter = this.createQueryParameter();
               return all.get(0);
            } else {
               this.queryParameter = this.createQueryParameter();
               return new AutoRelease() {
                  public void close() {
                     for (AutoRelease ar : all) {
                        ar.close();
                     }

                  }

                  public void onQueried() {
                     for (AutoRelease ar : all) {
                        ar.onQueried();
                     }

                  }
               };
            }
         } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
         }
      } else {
         return null;
      }
   }

   /**
    * Handles one filter chain. Without table-variable support each IN filter is tried first as a
    * temporary table joined in, then as a temporary table in a subquery; with support it becomes a
    * table variable. Every rewrite sets shouldRebuildSQL.
    */
   private void optInFilter(QFilter filterLinks, List<AutoRelease> all) {
      // Only the top-level value is checked; the copy is what getMultiTypeQFilter returns later.
      if (filterLinks.getValue() instanceof MultiBaseDataFilterValue) {
         this.multiTypeQFilter = filterLinks.copy();
      }

      // HugeInUtil decides which filters in the chain qualify for the current route.
      List<QFilter> inFilters = HugeInUtil.findOptInFilter(filterLinks, this.dbRoute);
      DBType dbType = DB.getDBType(this.dbRoute);
      for (QFilter filter : inFilters) {
         // The database type is looked up once per chain and checked per filter.
         if (!TableVariableUtil.allowUseTableVariable(dbType)) {
            try {
               // Parses the filter first when it has no parsed fields yet, since the
               // temporary-table helpers use them.
               if (filter.__getParsedPropertyFields().isEmpty()) {
                  filter.toQParameter(this.ctx);
               }

               // A non-null pair holds the release handle and a new join filter for the temporary
               // table.
               Pair<AutoRelease, QFilter> pair = HugeInUtil.optWithTemplateTableAsJoin(filter, filterLinks, this.dbRoute, this.ctx.getEntityTypeCache(), dbType, this.fullObjName, this.ctx);
               if (pair != null) {
                  QFilter newFilter = pair.getValue();
                  newFilter.toQParameter(this.ctx);
                  // The new filter is ANDed with any join filter already kept for that path, so
                  // earlier join conditions stay in force.
                  QFilter oldJoinFilter = this.allJoinFilterMap.get(newFilter.getJoinEntityPath());
                  if (oldJoinFilter == null) {
                     this.allJoinFilterMap.put(newFilter.getJoinEntityPath(), newFilter);
                  } else {
                     this.allJoinFilterMap.put(newFilter.getJoinEntityPath(), newFilter.and(oldJoinFilter));
                  }

                  all.add(pair.getKey());
                  this.shouldRebuildSQL = true;
               } else {
                  // Falls back to a subquery on the temporary table; null means this filter is
                  // left as it was.
                  AutoRelease releaseTable = HugeInUtil.optWithTemplateTableAsSubQuery(filter, this.dbRoute, this.ctx);
                  if (releaseTable != null) {
                     all.add(releaseTable);
                     this.shouldRebuildSQL = true;
                  }
               }
            } catch (RuntimeException e) {
               // A read-only failure is logged and the filter keeps its plain IN form; any other
               // runtime error is thrown.
               if (PKTempTableUtil.isReadOnlyException(e)) {
                  log.error(e);
                  continue;
               }

               throw e;
            }
         } else {
            // Table variables need no release, so nothing is added to the list.
            HugeInUtil.optWithVariableTable(filter, dbType);
            this.shouldRebuildSQL = true;
         }
      }
   }

   /**
    * Uses the current parameter as it is, without the rebuild checks done by getQueryParameter.
    */
   public SqlRequest getQuerySql() {
      return new SqlRequest(this.queryParameter.sql, this.queryParameter.params, this.dbRoute, this.parentFK);
   }

   /**
    * Builds result metadata with one field per select field, in order, named by alias. Only with
    * the convert-field hint are real types, nullability and value converters set; otherwise every
    * field is nullable UnknownType.
    */
   public QueryMeta createQueryMeta() {
      boolean isConvertField = this.ctx.getORMHint().isConvertField();
      QueryMeta qm = new QueryMeta();
      Field[] fs = new Field[this.selectFields.length];
      int i = 0;

      for (PropertyField f : this.selectFields) {
         IDataEntityProperty dp = f.getPeropertyType();
         String name = f.getAlias();
         if (isConvertField) {
            // A reference property is typed by the primary key of the type it points to.
            if (dp instanceof IComplexProperty) {
               dp = ((IComplexProperty)dp).getComplexType().getPrimaryKey();
            }

            DataType dt = this.getDataType(f, dp);
            // Nullable only when the property is known and allows null; expression fields with no
            // property are not nullable.
            boolean nullable = dp != null && dp.isEnableNull();
            Field fieldItem = new Field(name, dt, nullable);
            fs[i++] = fieldItem;
            // Privacy takes precedence: a property with a non-zero privacy type never gets the
            // plain decrypt function.
            if (dp instanceof ISimpleProperty) {
               // The privacy converter comes from a sibling property on the same parent named with
               // "_pr" added, and is set only when that sibling is an IPrivacyProperty.
               if (((ISimpleProperty)dp).getPrivacyType() != 0L) {
                  if (dp.getParent() != null) {
                     String privacyName = dp.getName() + "_pr";
                     IDataEntityProperty privacyProp = dp.getParent().getProperties().get(privacyName);
                     if (privacyProp instanceof IPrivacyProperty) {
                        qm.setTransFunction(fieldItem, FieldDecrypt.getPrivacyConverter((IPrivacyProperty)privacyProp));
                     }
                  }
               } else if (((ISimpleProperty)dp).isEncrypt()) {
                  qm.setTransFunction(fieldItem, FieldDecrypt.get((ISimpleProperty)dp));
               }
            }
         } else {
            // Without the hint the types are left for the result to settle.
            Field fieldItem = new Field(name, DataType.UnknownType, true);
            fs[i++] = fieldItem;
         }
      }

      qm.setRowMeta(new RowMeta(fs));
      return qm;
   }

   /**
    * A field whose name is NULL, in any case, is NullType; a field with a property takes the
    * mapped property type; any other field takes the literal type of its expression, or
    * UnknownType.
    */
   private DataType getDataType(PropertyField field, IDataEntityProperty dp) {
      DataType o = null;
      String fiedldName = field.getName();
      if ("NULL".equalsIgnoreCase(fiedldName)) {
         o = DataType.NullType;
      } else if (dp != null) {
         o = DataSetDataType.getDataType(dp.getPropertyType());
      } else {
         Literal literal = field.getPropertySegExpress().getLiteral();
         if (literal != null) {
            o = literal.getDataType();
         }

         if (o == null) {
            o = DataType.UnknownType;
         }
      }

      return o;
   }

   /**
    * Collects the where filter (over myFullObjNameSet), the having filter (over curFilterObjSet)
    * and all their nests, then runs the configured audits. The first audit that reports the SQL
    * ends the method, so one query is reported at most once.
    */
   private void auditFilter() {
      List<QFilter> allFilter = new LinkedList();
      QFilter whereFilter = this.getWhereFilter();
      if (whereFilter != null) {
         allFilter.add(whereFilter);
         // Each nest is audited as its own filter as well as through its parent.
         for (QFilter.QFilterNest nest : whereFilter.getNests(true)) {
            allFilter.add(nest.getFilter());
         }
      }

      QFilter havingFilter = this.getHavingFilter();
      if (havingFilter != null) {
         allFilter.add(havingFilter);
         for (QFilter.QFilterNest nest : havingFilter.getNests(true)) {
            allFilter.add(nest.getFilter());
         }
      }

      // The primary key name is found only when there is something to check.
      if (!allFilter.isEmpty()) {
         String pk = this.entityType.getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);
         for (QFilter filter : allFilter) {
            // An expression on the property side, or on the value side, is sent to the
            // express-property audit with the whole SQL.
            if (ForbidExpressPropertyFilter.isEnable()) {
               PropertyField pf = filter.__getParsedProperty(this.ctx);
               if (pf.isExpress() && ForbidExpressPropertyFilter.audit(this.queryParameter.sql)) {
                  return;
               }

               if (filter.isExpressValue()) {
                  pf = filter.__getParsedExpressValue(this.ctx);
                  // A value expression that cannot be parsed counts the same as an expression.
                  if ((pf == null || pf.isExpress()) && ForbidExpressPropertyFilter.audit(this.queryParameter.sql)) {
                     return;
                  }
               }
            }

            // Matches the primary key on the property side, or in the value text when the value is
            // an expression, so "id > 100" and a compare with the key on the right are both
            // caught.
            if (ForbidPKRangeFilter.isEnable() && (!filter.isExpressValue() && pk.equalsIgnoreCase(filter.getProperty()) || filter.isExpressValue() && pk.equalsIgnoreCase(String.valueOf(filter.getValue())))) {
               String cp = filter.getCP();
               // Only <, >, >= and <= count as a range; "id = 5" skips the range audit for that
               // filter.
               if (!"<".equals(cp) && !">".equals(cp) && !">=".equals(cp) && !"<=".equals(cp)) {
                  continue;
               }

               ForbidPKRangeFilter.audit(this.queryParameter.sql);
               return;
            }
         }
      }
   }

   /**
    * Result of the most recent SQL build.
    */
   public boolean withCrossDBObjectOrFilter() {
      return this.isWithCrossDBObjectOrFilter;
   }

   private boolean hasCrossDBObjectOrFilter(QFilter whereFilter, QFilter havingFilter) {
      return this.hasCrossDBObjectOrFilter(whereFilter) || this.hasCrossDBObjectOrFilter(havingFilter);
   }

   /**
    * Returns true when some nested filter touches objects whose tables route to different
    * databases. For each recombined filter with nests, the route keys of every object it reads and
    * all parent paths are gathered and given to TenantAccountCrossDBRuntime.useSameDB. Filters
    * without nests never count.
    */
   private boolean hasCrossDBObjectOrFilter(QFilter filterChain) {
      if (filterChain != null) {
         Set<String> objectNames = new HashSet(4);
         Set<String> routeKeys = new HashSet(4);
         // The two sets are reused for each recombined filter and cleared before use.
         for (QFilter filter : filterChain.recombine()) {
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            if (!nests.isEmpty()) {
               objectNames.clear();
               for (PropertyField pf : filter.__getParsedPropertyFields()) {
                  objectNames.add(pf.getFullObjectName());
               }

               for (QFilter.QFilterNest nest : nests) {
                  for (PropertyField pf : nest.getFilter().__getParsedPropertyFields()) {
                     objectNames.add(pf.getFullObjectName());
                  }
               }

               routeKeys.clear();
               // collect the route keys of each object and all of its parents
               for (String fullName : objectNames) {
                  while(true) {
                     // For "bill.entry.sub" the keys of bill.entry.sub, bill.entry and bill are
                     // all added, each lower-cased.
                     String routeKey = this.ctx.getEntityItem(fullName).entityType.getDBRouteKey().toLowerCase();
                     routeKeys.add(routeKey);
                     // Each pass strips the last path segment.
                     int i = fullName.lastIndexOf('.');
                     if (i == -1) {
                        break;
                     }

                     fullName = fullName.substring(0, i);
                  }
               }

               if (!TenantAccountCrossDBRuntime.useSameDB(routeKeys)) {
                  // Throws only when cross-database support is off and the system property
                  // orm.crossdb.check is true; otherwise the flag is just reported.
                  if (!TenantAccountCrossDBRuntime.isCrossDBEnable() && Boolean.parseBoolean(System.getProperty("orm.crossdb.check", "false"))) {
                     throw new RuntimeException("Found cross object or filter (crossdb disabled): " + filter);
                  }

                  return true;
               }
            }
         }
      }

      return false;
   }

   public void setEmptyQuery(boolean emptyQuery) {
      this.emptyQuery = emptyQuery;
   }

   public QContext getAllCtx() {
      return this.allCtx;
   }

   public QContext getCtx() {
      return this.ctx;
   }

   /**
    * Keeps only order-by items on objects in myFullObjNameSet, in their original order; the result
    * depends on how far the set has grown when it is called.
    */
   public List<OrderByInfo> getOrderInfoList() {
      List<OrderByInfo> ret = new ArrayList();
      for (OrderByInfo orderBy : this.allOrderByList) {
         if (this.myFullObjNameSet.contains(orderBy.getFullObjectName())) {
            ret.add(orderBy);
         }
      }

      return ret;
   }

   /**
    * Same selection as getOrderInfoList, for group-by items.
    */
   public List<GroupByInfo> getGroupByInfoList() {
      List<GroupByInfo> ret = new ArrayList();
      for (GroupByInfo groupBy : this.allGroupByList) {
         if (this.myFullObjNameSet.contains(groupBy.getFullObjectName())) {
            ret.add(groupBy);
         }
      }

      return ret;
   }

   /**
    * True once either flag is set; nothing here clears isForceInnerJoin.
    */
   public boolean isInnerJoin() {
      return this.isForceInnerJoin || this.withUserOriginFilter;
   }

   public void forceInnerJoin() {
      this.isForceInnerJoin = true;
   }

   /**
    * Setting true also forces inner join; setting false leaves any earlier forced inner join in
    * place.
    */
   void setWithUserOriginFilter(boolean withUserOriginFilter) {
      this.withUserOriginFilter = withUserOriginFilter;
      if (withUserOriginFilter) {
         this.forceInnerJoin();
      }

   }

   /**
    * True as soon as one covered object has a where filter.
    */
   public boolean withWhereFilter() {
      for (String objName : this.myFullObjNameSet) {
         QFilter objFilter = this.allFilterMap.get(objName);
         if (objFilter != null) {
            return true;
         }
      }

      return false;
   }

   /**
    * ANDs copies of the where filters of all covered objects, so the shared map entries are not
    * changed by and(). The AND order follows set iteration; null when no object has a filter.
    */
   public QFilter getWhereFilter() {
      QFilter ret = null;
      for (String objName : this.myFullObjNameSet) {
         QFilter objFilter = this.allFilterMap.get(objName);
         if (objFilter != null) {
            objFilter = objFilter.copy();
            if (ret == null) {
               ret = objFilter;
            } else {
               ret = ret.and(objFilter);
            }
         }
      }

      return ret;
   }

   /**
    * Uses curFilterObjSet, not myFullObjNameSet as the where filter does; copies entries and
    * returns null when there is none.
    */
   public QFilter getHavingFilter() {
      QFilter ret = null;
      for (String objName : this.curFilterObjSet) {
         QFilter objFilter = this.allHavingFilterMap.get(objName);
         if (objFilter != null) {
            objFilter = objFilter.copy();
            if (ret == null) {
               ret = objFilter;
            } else {
               ret = ret.and(objFilter);
            }
         }
      }

      return ret;
   }

   /**
    * Built the same way from the join filter map over curFilterObjSet; used only to check for raw
    * SQL join filters.
    */
   public QFilter getJoinOnFilter() {
      QFilter ret = null;
      for (String objName : this.curFilterObjSet) {
         QFilter objFilter = this.allJoinFilterMap.get(objName);
         if (objFilter != null) {
            objFilter = objFilter.copy();
            if (ret == null) {
               ret = objFilter;
            } else {
               ret = ret.and(objFilter);
            }
         }
      }

      return ret;
   }

   int getQueryObjectCount() {
      return this.myFullObjNameSet.size();
   }

   /**
    * Returns the live set; callers that add to it change which filters this query applies.
    */
   public Set<String> getCurFilterObjSet() {
      return this.curFilterObjSet;
   }

   public List<OrderByInfo> getAllOrderByList() {
      return this.allOrderByList;
   }

   public Map<String, QFilter> getAllWhereFilterMap() {
      return this.allFilterMap;
   }

   public void setOrderByOnSQL(boolean orderByOnSQL) {
      this.orderByOnSQL = orderByOnSQL;
   }

   public boolean isOrderByOnSQL() {
      return this.orderByOnSQL;
   }

   /**
    * Does the same EXISTS and rebuild checks as query(), but no huge-IN handling, auditing or
    * inner-field removal.
    */
   public SingleQuery.QueryParameter getQueryParameter() {
      if (this.containsExists(this.queryParameter.genQueryParameterWhereQFilter)) {
         this.shouldRebuildSQL = true;
      }

      if (this.shouldRebuildSQL) {
         this.queryParameter = this.createQueryParameter();
      }

      return this.queryParameter;
   }

   /**
    * Merges the where and having filters of the main object and of each joined object that is
    * neither extend nor multi-language, tries to drop a main table for its language table, builds
    * the SQL, then tries the same with extend tables and builds again if that applies. The finally
    * block clears the rebuild flag and the alias replacements on every path.
    */
   private SingleQuery.QueryParameter createQueryParameter() {
      // Perform-join fields are registered first so the context has those joins before any filter
      // is parsed.
      if (this.performJoinFieldList != null) {
         for (PropertyField field : this.performJoinFieldList) {
            this.ctx.putPerformJoinField(field);
         }
      }

      QFilter whereFilter = this.allFilterMap.get(this.fullObjName);
      if (whereFilter != null) {
         // Works on copies so the AND chains built below do not change the shared map entries.
         whereFilter = whereFilter.copy();
      }

      QFilter havingFilter = this.allHavingFilterMap.get(this.fullObjName);
      if (havingFilter != null) {
         havingFilter = havingFilter.copy();
      }

      // Only grows; objects from earlier builds stay in the set.
      this.myFullObjNameSet.add(this.fullObjName);
      for (JoinTableInfo join : this.ctx.getJoinTableList()) {
         JoinTableTypeEnum type = join.getJoinTableType();
         // Extend and multi-language tables have no filters of their own here; their object is not
         // added to the set.
         if (type != JoinTableTypeEnum.extend && type != JoinTableTypeEnum.multi_lang) {
            String joinFullObjName = join.getEntityItem().getFullObjectName();
            QFilter and = this.allFilterMap.get(joinFullObjName);
            if (and != null) {
               and = and.copy();
            }

            if (whereFilter == null) {
               whereFilter = and;
            } else if (and != null) {
               whereFilter = whereFilter.and(and);
            }

            QFilter andHaving = this.allHavingFilterMap.get(joinFullObjName);
            if (andHaving != null) {
               andHaving = andHaving.copy();
            }

            if (havingFilter == null) {
               havingFilter = andHaving;
            } else if (andHaving != null) {
               havingFilter = havingFilter.and(andHaving);
            }

            this.myFullObjNameSet.add(joinFullObjName);
         }
      }

      try {
         // The language replacement is a resource: leaving the block clears the alias replacement
         // it set on the context.
         try (SingleQuery.LangReplaceMain replace = this.tryReplaceMainByLang(whereFilter, havingFilter)) {
            SingleQuery.QueryParameter queryParameter = this.doCreateQueryParameter(whereFilter, havingFilter, replace.replaceMainJoinTableInfoMap(), replace.replaceFromJoinTableInfo(), false);
            // Runs after the first build, whose parsing may have registered more joins on the
            // context.
            SingleQuery.ExtendReplaceMain extendReplaceMain = this.tryReplaceMainByExtend(whereFilter, havingFilter);
            if (extendReplaceMain == empty_ExtendReplaceMain) {
               return queryParameter;
            }

            // rebuild once more with the extend tables replacing their main tables
            Map<JoinTableInfo, JoinTableInfo> joinTableInfoJoinTableInfoMap = extendReplaceMain.replaceMainJoinTableInfoMap();
            // Changes the extend join objects in place, so they use the primary key column from
            // now on.
            this.replaceJoinFieldForExtend(joinTableInfoJoinTableInfoMap);
            // The second build uses only the extend mapping; the language mapping from above is
            // not applied to it.
            return this.doCreateQueryParameter(whereFilter, havingFilter, extendReplaceMain.replaceMainJoinTableInfoMap(), extendReplaceMain.replaceFromJoinTableInfo(), true);
         }
      } finally {
         // Reset here so a failed build does not leave a pending rebuild for the next call.
         this.shouldRebuildSQL = false;
         this.ctx.setReplaceEntityAliasMap(null);
      }
   }

   /**
    * Checks the filter itself and every nest at any depth.
    */
   private boolean hasJoinSQLFilter(QFilter f) {
      if (f != null) {
         if (f.isJoinSQLFilter()) {
            return true;
         }

         for (QFilter.QFilterNest nest : f.getNests(true)) {
            if (nest.getFilter().isJoinSQLFilter()) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Decides which main tables can be left out because their multi-language table already has what
    * the query needs. Each multi-language join is paired with the table its ON clause names, or
    * with the FROM table when no join has that alias. A pair is accepted only if every check below
    * passes; accepted pairs become alias replacements on the context and a map of language join to
    * main join, or a FROM replacement when the main table is the FROM table.
    */
   private SingleQuery.LangReplaceMain tryReplaceMainByLang(QFilter whereFilter, QFilter havingFilter) {
      // Raw SQL join filters in the where, join-on or having filter turn the whole step off.
      if (ENABLE_OPTIMIZE_LANG_MAINTABLE && !this.hasJoinSQLFilter(whereFilter) && !this.hasJoinSQLFilter(this.getJoinOnFilter()) && !this.hasJoinSQLFilter(havingFilter)) {
         // Parses filters, orders and groups first so the context's join list is complete before
         // it is read.
         this.tryReplaceMainByLang_prePerformJoin(whereFilter, havingFilter);
         Map<SingleQueryTableInfo, SingleQueryTableInfo> mainLangTableInfoMap = new HashMap();
         Map<String, SingleQueryTableInfo> allTableInfoMap = new HashMap(4);
         // Table infos are keyed by table alias; the FROM table uses the full object name as its
         // key.
         allTableInfoMap.put(this.fullObjName, SingleQueryTableInfo.createSingleQueryTableInfoByFromTable(this.entityType, this.fullObjName));
         for (JoinTableInfo join : this.ctx.getJoinTableList()) {
            allTableInfoMap.put(join.getTableAlias(), SingleQueryTableInfo.createSingleQueryTableInfoByJoinTable(join));
         }

         for (JoinTableInfo langJoin : this.ctx.getJoinTableList()) {
            if (langJoin.getJoinTableType() == JoinTableTypeEnum.multi_lang) {
               boolean findMain = false;
               String mainAlias = langJoin.getJoinTableAlias();
               for (JoinTableInfo mainJoin : this.ctx.getJoinTableList()) {
                  if (mainJoin.getTableAlias().equals(mainAlias)) {
                     SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(mainJoin.getTableAlias());
                     SingleQueryTableInfo langTableInfo = allTableInfoMap.get(langJoin.getTableAlias());
                     mainLangTableInfoMap.put(mainTableInfo, langTableInfo);
                     findMain = true;
                     break;
                  }
               }

               // No joined table matches the ON target, so the language table hangs off the FROM
               // table.
               if (!findMain) {
                  SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(this.fullObjName);
                  SingleQueryTableInfo langTableInfo = allTableInfoMap.get(langJoin.getTableAlias());
                  mainLangTableInfoMap.put(mainTableInfo, langTableInfo);
               }
            }
         }

         Map<SingleQueryTableInfo, SingleQueryTableInfo> replaceMap = new HashMap();
         if (!mainLangTableInfoMap.isEmpty()) {
            Map<String, String> replaceAliasMap = new HashMap();
            for (Map.Entry<SingleQueryTableInfo, SingleQueryTableInfo> entry : mainLangTableInfoMap.entrySet()) {
               SingleQueryTableInfo mainJoin = entry.getKey();
               SingleQueryTableInfo langJoin = entry.getValue();
               boolean canIgnoreJoin = true;
               // A joined main table qualifies only when its join field is its own primary key
               // column.
               if (!mainJoin.isFromTable() && !mainJoin.joinTable.getField().equalsIgnoreCase(mainJoin.entityType.getPrimaryKey().getAlias())) {
                  canIgnoreJoin = false;
               }

               // An INNER join hint on either table keeps the main table.
               if (!mainJoin.isFromTable()) {
                  canIgnoreJoin &= mainJoin.joinTable.getJoin() != ORMHint.JoinHint.INNER;
               }

               if (!langJoin.isFromTable()) {
                  canIgnoreJoin &= langJoin.joinTable.getJoin() != ORMHint.JoinHint.INNER;
               }

               // Select fields are checked first; filter, order and group checks run only while
               // every earlier check has passed.
               canIgnoreJoin &= this.canReplaceByLang_selectFields(mainJoin);
               if (canIgnoreJoin) {
                  // Lower-case primary key name, compared with parsed property names below.
                  String pk = mainJoin.entityType.getPrimaryKey().getName().toLowerCase();
                  canIgnoreJoin &= this.canReplaceByLang_QFilter(mainJoin, langJoin, pk, whereFilter);
                  if (canIgnoreJoin) {
                     canIgnoreJoin &= this.canReplaceByLang_QFilter(mainJoin, langJoin, pk, havingFilter);
                  }

                  if (canIgnoreJoin && langJoin.joinTable.getJoinFilters() != null) {
                     canIgnoreJoin &= this.canReplaceByLang_QFilter(mainJoin, langJoin, pk, langJoin.joinTable.getJoinFilters());
                  }

                  if (canIgnoreJoin) {
                     canIgnoreJoin &= this.canReplaceByLang_orderBy(mainJoin, langJoin, pk);
                  }

                  if (canIgnoreJoin) {
                     canIgnoreJoin &= this.canReplaceByLang_groupBy(mainJoin, langJoin, pk);
                  }
               }

               // Any other join whose ON clause names the main table must use the main table's
               // primary key column, or the main table stays.
               if (canIgnoreJoin) {
                  for (SingleQueryTableInfo join : allTableInfoMap.values()) {
                     if (!join.isFromTable() && join != mainJoin && join != langJoin && join.joinTable.getJoinTableAlias().equalsIgnoreCase(mainJoin.getTableAlias())) {
                        String pkField = mainJoin.entityType.getPrimaryKey().getAlias();
                        if (!join.joinTable.getJoinField().equalsIgnoreCase(pkField)) {
                           canIgnoreJoin = false;
                           break;
                        }
                     }
                  }
               }

               if (canIgnoreJoin) {
                  // The context will print the language alias wherever the main alias would
                  // appear.
                  replaceAliasMap.put(mainJoin.getTableAlias(), langJoin.getTableAlias());
                  replaceMap.put(langJoin, mainJoin);
               }
            }

            // Splits the accepted pairs: a main table that is the FROM table gives the FROM
            // replacement, any other gives a language-to-main join entry.
            final Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap = new HashMap();
            JoinTableInfo replaceFromJoinTableInfo = null;
            // If several language tables were accepted against the FROM table, the last one met in
            // map iteration is kept.
            for (Map.Entry<SingleQueryTableInfo, SingleQueryTableInfo> engry : replaceMap.entrySet()) {
               SingleQueryTableInfo main = engry.getValue();
               if (main.isFromTable()) {
                  replaceFromJoinTableInfo = engry.getKey().joinTable;
               } else {
                  replaceMainJoinTableInfoMap.put(engry.getKey().joinTable, main.joinTable);
               }
            }

            // The alias replacement is active from here until close or the finally block in
            // createQueryParameter.
            this.ctx.setReplaceEntityAliasMap(replaceAliasMap);
            final JoinTableInfo aReplaceFromJoinTableInfo = replaceFromJoinTableInfo;
            return new SingleQuery.LangReplaceMain() {
               public void close() {
                  SingleQuery.this.ctx.setReplaceEntityAliasMap(null);
               }

               public Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap() {
                  return replaceMainJoinTableInfoMap;
               }

               public JoinTableInfo replaceFromJoinTableInfo() {
                  return aReplaceFromJoinTableInfo;
               }
            };
         }

         // Nothing was found to pair, so the shared no-op result is returned.
         return empty_LangReplaceMain;
      } else {
         return empty_LangReplaceMain;
      }
   }

   /**
    * Every select field must pass ignore; a field without an entity alias is an expression, and
    * each property inside it is checked as well.
    */
   private boolean canReplaceByLang_selectFields(SingleQueryTableInfo mainJoin) {
      String joinFullObjectAliasName = mainJoin.getTableAlias();
      for (PropertyField pf : this.selectFields) {
         String fullObjectAliasName = pf.getEntityAlias();
         if (StringUtils.isEmpty(fullObjectAliasName)) {
            Collection<PropertyField> propertyFields = pf.getPropertySegExpress().getPropertyFields();
            if (propertyFields != null && propertyFields.size() > 0) {
               for (PropertyField mulField : propertyFields) {
                  String entityAlias = mulField.getEntityAlias();
                  if (!this.ignore(joinFullObjectAliasName, entityAlias, mulField)) {
                     return false;
                  }
               }
            }
         }

         if (!this.ignore(joinFullObjectAliasName, fullObjectAliasName, pf)) {
            return false;
         }
      }

      return true;
   }

   /**
    * A field on the main table fails unless it is a plain primary-key field. Any field past that
    * test, on any table, then fails only when it is a multi-language property that cannot skip the
    * main table.
    */
   private boolean ignore(String joinFullObjectAliasName, String entityAlias, PropertyField field) {
      if (joinFullObjectAliasName.equals(entityAlias)) {
         boolean isPKField = field.getEntityType().getPrimaryKey().getName().equalsIgnoreCase(field.getName());
         if (field.isExpress() || !isPKField) {
            return false;
         }
      }

      return !field.isMultiLangProperty() || field.canIgnoreJoinMainTable();
   }

   /**
    * Checked only when ORDER BY goes into the SQL. Any order-by item with no property or with an
    * expression fails the pair, whatever object it is on. On the main object, the primary key
    * passes and other properties must be multi-language properties of the main entity that can
    * skip the main table.
    */
   private boolean canReplaceByLang_orderBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk) {
      if (this.orderByOnSQL) {
         for (OrderByInfo ob : this.getOrderInfoList()) {
            String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
            PropertySegExpress pe = ob.getPropertySegExpress();
            if (pe == null || pe.isExpress()) {
               return false;
            }

            if (!ob.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
               continue;
            }

            PropertyField pf = pe.getPropertyField();
            // Compared with the lower-cased key name, so the match is exact against that form.
            if (pf.getName().equals(pk)) {
               continue;
            }

            if (pf.isMultiLangProperty() && !pf.canIgnoreJoinMainTable()) {
               return false;
            }

            // The property is looked up by name on the main entity; an unknown name fails.
            IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
            if (pType != null && ORMConfiguration.isMultiLangPropertyType(pType)) {
               continue;
            }

            return false;
         }
      }

      return true;
   }

   /**
    * Same rules as the order-by check, applied to the group-by items, and always checked since
    * GROUP BY is always written.
    */
   private boolean canReplaceByLang_groupBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk) {
      for (GroupByInfo gb : this.getGroupByInfoList()) {
         String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
         PropertySegExpress pe = gb.getPropertySegExpress();
         if (pe == null || pe.isExpress()) {
            return false;
         }

         if (!gb.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
            continue;
         }

         PropertyField pf = pe.getPropertyField();
         if (pf.getName().equals(pk)) {
            continue;
         }

         if (pf.isMultiLangProperty() && !pf.canIgnoreJoinMainTable()) {
            return false;
         }

         IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
         if (pType != null && ORMConfiguration.isMultiLangPropertyType(pType)) {
            continue;
         }

         return false;
      }

      return true;
   }

   /**
    * Parses the where filter, the SQL order-by items, the group-by items and the having filter
    * against the context so every join they need is registered before the join list is read.
    */
   private void tryReplaceMainByLang_prePerformJoin(QFilter whereFilter, QFilter havingFilter) {
      if (whereFilter != null) {
         whereFilter.toQParameter(this.ctx);
      }

      if (this.orderByOnSQL) {
         for (OrderByInfo orderBy : this.getOrderInfoList()) {
            try {
               this.ctx.getOrderBy(orderBy);
            } catch (NoSuchPropertyException e) {
               // properties that cannot be resolved here are handled when the SQL is built
            }
         }
      }

      for (GroupByInfo groupBy : this.getGroupByInfoList()) {
         this.ctx.getGroupBy(groupBy);
      }

      if (havingFilter != null) {
         havingFilter.toQParameter(this.ctx);
      }

   }

   /**
    * Fails on any full-text match segment. Every other segment's property, and its value
    * expression if it has one, must refer to the main table only through its primary key or its
    * multi-language properties.
    */
   private boolean canReplaceByLang_QFilter(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk, QFilter whereFilter) {
      if (whereFilter != null) {
         List<QFilter> segs = new ArrayList(16);
         segs.add(whereFilter);
         // The top filter and all its nests are checked one by one.
         for (QFilter.QFilterNest nest : whereFilter.getNests(true)) {
            segs.add(nest.getFilter());
         }

         String mainFullObjectName = mainJoin.getTableAlias();
         for (QFilter f : segs) {
            if (QMatches.isFtlike(f)) {
               return false;
            }

            // A multi-language property that cannot skip the main table fails at once, whatever
            // table it is on.
            PropertyField pf = f.__getParsedProperty(this.ctx);
            if (pf.isMultiLangProperty() && !pf.canIgnoreJoinMainTable()) {
               return false;
            }

            if (!this.langHasProperty(pf, mainFullObjectName, mainJoin, pk, false)) {
               return false;
            }

            // A value expression that cannot be parsed fails the pair.
            if (f.isExpressValue()) {
               pf = f.__getParsedExpressValue(this.ctx);
               if (pf != null && this.langHasProperty(pf, mainFullObjectName, mainJoin, pk, false)) {
                  continue;
               }

               return false;
            }
         }
      }

      return true;
   }

   /**
    * Registers the field as a perform-join field and checks the instance the context returns; null
    * passes. Expressions are split into their properties; on the main object, a non-key property
    * must be a multi-language property of the main entity. Fields on other objects fail only when
    * isMatchPF is true, and every caller here passes false.
    */
   private boolean langHasProperty(PropertyField rootPF, String mainFullObjectName, SingleQueryTableInfo mainJoin, String pk, boolean isMatchPF) {
      rootPF = this.ctx.putPerformJoinField(rootPF);
      if (rootPF != null) {
         List<PropertyField> pfs = new ArrayList();
         if (rootPF.isExpress()) {
            pfs.addAll(rootPF.getPropertySegExpress().getPropertyFields());
         } else {
            pfs.add(rootPF);
         }

         for (PropertyField pf : pfs) {
            if (mainFullObjectName.equals(pf.getFullObjectName())) {
               if (!pf.getName().equals(pk)) {
                  IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
                  if (pType == null || !ORMConfiguration.isMultiLangPropertyType(pType)) {
                     return false;
                  }
               }
            } else if (isMatchPF) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Writes SELECT, FROM, the joins, raw join SQL, WHERE, GROUP BY, HAVING and ORDER BY in that
    * order. Parameters are appended in the same order as the segments that hold them: join ON
    * filters, raw join SQL, the language-table filter, the where filter, then the having filter.
    */
   private SingleQuery.QueryParameter doCreateQueryParameter(QFilter whereFilter, QFilter havingFilter, Map<JoinTableInfo, JoinTableInfo> replaceTableInfoMap, JoinTableInfo replaceFromJoinTableInfo, boolean replaceExtend) {
      SingleQuery.QueryParameter ret = new SingleQuery.QueryParameter();
      String sqlWhere = null;
      QParameter whereQP = null;
      if (whereFilter != null) {
         // Parsing the where filter registers the joins and selected objects it needs, which is
         // why the covered-object set is extended right after it.
         whereQP = whereFilter.toQParameter(this.ctx);
         sqlWhere = whereQP.getSql();
      }

      this.myFullObjNameSet.addAll(this.ctx.getCurrentSelectObjectSet());
      String sqlOrderBy = null;
      // Each order-by segment is resolved in this query's context first.
      if (this.orderByOnSQL) {
         for (OrderByInfo orderBy : this.getOrderInfoList()) {
            String seg;
            try {
               // A property this context cannot resolve is looked up in the shared context
               // instead, with a warning that names this object.
               seg = this.ctx.getOrderBy(orderBy);
            } catch (NoSuchPropertyException e) {
               log.warn("multiBasedata getOrderBy failed , try allCtx, fullObjName=" + this.fullObjName);
               seg = this.allCtx.getOrderBy(orderBy);
            }

            if (sqlOrderBy == null) {
               // Gives "\r\nORDER BY a, b" for two segments.
               sqlOrderBy = "\r\nORDER BY " + seg;
            } else {
               sqlOrderBy = sqlOrderBy + ", " + seg;
            }
         }
      }

      StringBuilder sqlGroupBy = null;
      for (GroupByInfo groupBy : this.getGroupByInfoList()) {
         String seg = this.ctx.getGroupBy(groupBy);
         if (sqlGroupBy == null) {
            sqlGroupBy = new StringBuilder("\r\nGROUP BY ").append(seg);
         } else {
            sqlGroupBy.append(", ").append(seg);
         }
      }

      String sqlHaving = null;
      QParameter havingQP = null;
      if (havingFilter != null) {
         havingQP = havingFilter.toQParameter(this.ctx);
         sqlHaving = "\r\nHAVING " + havingQP.getSql();
      }

      // Sorted before the join list is read for DISTINCT and JOIN output.
      this.sortJoinTable(this.ctx.getJoinTableList());
      StringBuilder sql = new StringBuilder(1024);
      sql.append(SQL_KEY_SELECT);
      boolean hasDistinct = false;
      // The distinct rule applies only to a root object (no dot in its path). The map marks, for
      // each joined object, whether any select field reads from it directly or inside an
      // expression.
      if (this.ctx.getDistinctable() != null && this.fullObjName.indexOf('.') == -1) {
         Map<String, Boolean> joinEntitySelectFieldMap = new HashMap(16);
         for (JoinTableInfo join : this.ctx.getJoinTableList()) {
            joinEntitySelectFieldMap.put(join.getEntityItem().getFullObjectName(), Boolean.FALSE);
         }

         for (PropertyField f : this.selectFields) {
            if (f.isExpress()) {
               if (f.getPropertySegExpress() != null) {
                  for (PropertyField ef : f.getPropertySegExpress().getPropertyFields()) {
                     if (joinEntitySelectFieldMap.containsKey(ef.getFullObjectName())) {
                        joinEntitySelectFieldMap.put(ef.getFullObjectName(), Boolean.TRUE);
                     }
                  }
               }
            } else if (joinEntitySelectFieldMap.containsKey(f.getFullObjectName())) {
               joinEntitySelectFieldMap.put(f.getFullObjectName(), Boolean.TRUE);
            }
         }

         if (this.ctx.getDistinctable().distinct(this.entityType, joinEntitySelectFieldMap, this.ctx)) {
            hasDistinct = true;
         }
      }

      // Joining a multi-basedata object turns on DISTINCT even when the rule said no.
      if (!hasDistinct) {
         // joining a multi-basedata table duplicates rows
         for (JoinTableInfo join : this.ctx.getJoinTableList()) {
            EntityItem ei = join.getEntityItem();
            if (ORMConfiguration.isMulBasedata(ei.entityType)) {
               hasDistinct = true;
               break;
            }
         }
      }

      if (hasDistinct) {
         sql.append(SQL_KEY_DISTINCT);
      }

      // Computed before any table name is looked up, since each lookup uses the flag.
      this.isWithCrossDBObjectOrFilter = this.hasCrossDBObjectOrFilter(whereFilter, havingFilter);
      sql.append(this.ctx.getSelects(this.fullObjName, hasDistinct, this.selectFields));
      sql.append("\r\nFROM ");
      QParameter langAsMainQP = null;
      // A replacement table becomes the FROM table. An extend table is used under the main
      // object's alias when the tenant flag is on; any other replacement is a language table under
      // its own alias, with a locale condition put in front of the where text.
      if (replaceFromJoinTableInfo != null) {
         String tenantId = RequestContext.get().getTenantId();
         Boolean booleanExt = SystemPropertyUtils.getBooleanExt(tenantId, ORMConfig.ENABLE_OPTIMIZE_EXTEND_MAINTABLE.getKey(), false);
         if (replaceFromJoinTableInfo.getJoinTableType() == JoinTableTypeEnum.extend && booleanExt) {
            this.ctx.getSimpleEntityAlias(replaceFromJoinTableInfo.getTableAlias());
            String tableName = TenantAccountCrossDBRuntime.getCrossDBTable(replaceFromJoinTableInfo.getTable(), this.dbRoute.getRouteKey(), this.isWithCrossDBObjectOrFilter);
            this.tableToEntity.put(tableName.toLowerCase(), this.fullObjName.toLowerCase());
            sql.append(tableName).append(' ').append(this.ctx.getSimpleEntityAlias(this.fullObjName)).append(" ");
         } else {
            String langAlias = this.ctx.getSimpleEntityAlias(replaceFromJoinTableInfo.getTableAlias());
            String tableName = TenantAccountCrossDBRuntime.getCrossDBTable(replaceFromJoinTableInfo.getTable(), this.dbRoute.getRouteKey(), this.isWithCrossDBObjectOrFilter);
            // A missing table name stops the build with a table-not-defined error.
            if (StringUtils.isEmpty(tableName)) {
               throw new KDException(BosErrorCode.tableNotDefined, new Object[]{"the table of the entity '" + this.fullObjName + "' is not exists!"});
            }

            sql.append(tableName).append(' ').append(langAlias);
            QFilter joinFilter = replaceFromJoinTableInfo.getJoinFilters();
            // With the hint's language code, the condition is alias.FLocaleId='code', followed by
            // the language join filter in brackets when there is one.
            String langFilterSQL = langAlias + '.' + "FLocaleId" + "='" + this.ctx.getORMHint().getLang() + '\'';
            if (joinFilter != null) {
               langAsMainQP = joinFilter.toQParameter(this.ctx);
               langFilterSQL = langFilterSQL + " AND (" + langAsMainQP.getSql() + ')';
            }

            // The locale condition always comes first, so its parameters precede the where
            // filter's, matching the order they are added below.
            if (sqlWhere == null) {
               sqlWhere = langFilterSQL;
            } else {
               sqlWhere = langFilterSQL + " AND (" + sqlWhere + ')';
            }

            this.tableToEntity.put(tableName.toLowerCase(), this.fullObjName.toLowerCase() + "_l");
         }
      } else {
         // Plain case: the entity's own table under the main object's alias.
         String tableName = TenantAccountCrossDBRuntime.getCrossDBTable(this.entityType.getAlias(), this.dbRoute.getRouteKey(), this.isWithCrossDBObjectOrFilter);
         if (StringUtils.isEmpty(tableName)) {
            throw new KDException(BosErrorCode.tableNotDefined, new Object[]{"the table of the entity '" + this.fullObjName + "' is not exists!"});
         }

         this.tableToEntity.put(tableName.toLowerCase(), this.fullObjName.toLowerCase());
         sql.append(tableName).append(' ').append(this.ctx.getSimpleEntityAlias(this.fullObjName)).append(" ");
      }

      List<JoinTableInfo> joinWithFilters = new ArrayList();
      // A new list with temporary tables moved to the end; the context's list is not reordered by
      // this.
      List<JoinTableInfo> joinTableList = this.handlerJoinOrderForTemp(this.ctx.getJoinTableList());
      // With REPLACE_EXTEND on, joins that hung off a replaced table are reattached to where that
      // table was joined, then the list is sorted again.
      if (ORMConfig.REPLACE_EXTEND.getBoolean()) {
         boolean copyAndSet = this.copyAndSet(joinTableList, replaceTableInfoMap, replaceFromJoinTableInfo, replaceExtend);
         if (copyAndSet) {
            this.sortJoinTable(joinTableList);
         }
      }

      for (JoinTableInfo join : joinTableList) {
         // Main tables that were replaced, and the table already used as FROM, are left out of the
         // JOIN clauses.
         if (!replaceTableInfoMap.containsValue(join) && join != replaceFromJoinTableInfo) {
            // Without REPLACE_EXTEND, a language join takes a copy of its main join's join field
            // and ON target, so it attaches where the main table did.
            if (!ORMConfig.REPLACE_EXTEND.getBoolean()) {
               JoinTableInfo mainJoin = replaceTableInfoMap.get(join);
               if (mainJoin != null) {
                  join = join.copy();
                  join.setJoinField(mainJoin.getJoinField());
                  join.setJoinTableAlias(mainJoin.getJoinTableAlias());
               }
            }

            JoinTableTypeEnum type = join.getJoinTableType();
            // Ordinary joins take their ON filter from the join filter map; raw SQL filters are
            // skipped here and written after the joins.
            if (type != JoinTableTypeEnum.extend && type != JoinTableTypeEnum.multi_lang) {
               QFilter joinFilter = this.allJoinFilterMap.get(join.getEntityItem().getFullObjectName());
               if (joinFilter != null && !joinFilter.isJoinSQLFilter()) {
                  // A filter on a meta join property is used as it is; any other must start with
                  // an AND nest, as QFilter.join makes it, and is used as a masked copy.
                  if (joinFilter.isOnMetaJoinPropertyFilter()) {
                     join.setJoinFilter(joinFilter);
                  } else {
                     List<QFilter.QFilterNest> joinFilterNests = joinFilter.getNests(false);
                     if (!joinFilterNests.isEmpty()) {
                        if (!joinFilterNests.get(0).isAnd()) {
                           throw new IllegalArgumentException(BosRes.get("bos-ormengine", "SingleQuery_0", "JoinFilter格式不正确,请用QFilter.join创建.", new Object[]{null}));
                        }

                        QFilter nestFilter = joinFilter.copy();
                        nestFilter.maskCurrent();
                        join.setJoinFilter(nestFilter);
                     }
                  }

                  joinWithFilters.add(join);
               }
            } else if (ENABLE_INNERJOIN && this.allJoinFilterMap != null && !this.allJoinFilterMap.isEmpty() && this.allCtx.isAllAndQFilter()) {
               Iterator<Map.Entry<String, QFilter>> iterator = this.allJoinFilterMap.entrySet().iterator();
               while(iterator.hasNext()) {
                  Map.Entry<String, QFilter> next = iterator.next();
                  String key = next.getKey();
                  String tableAlias = join.getTableAlias() == null ? join.getTableAlias() : join.getTableAlias().toLowerCase(Locale.ENGLISH);
                  if (key.equalsIgnoreCase(tableAlias)) {
                     QFilter value = next.getValue();
                     QFilter newFilter = value.copy();
                     join.setJoinFilter(newFilter);
                     newFilter.maskCurrent();
                  }
               }

               // The join is listed for parameters even when no key matched it.
               joinWithFilters.add(join);
            }

            // Records the lower-case table name against the join's lower-case alias.
            String tableName = join.getTable().toLowerCase();
            this.tableToEntity.put(tableName, join.getTableAlias().toLowerCase());
            sql.append(join.toJoinSql(this.dbRoute.getRouteKey(), this.isWithCrossDBObjectOrFilter, this.ctx));
         }
      }

      // The list written must hold as many joins as the context; otherwise the build fails with an
      // error saying ON conditions must be on joined objects.
      if (joinTableList.size() != this.ctx.getJoinTableList().size()) {
         throw new IllegalArgumentException(BosRes.get("bos-ormengine", "SingleQuery_1", "on条件必须是在join的对象上.", new Object[]{null}));
      }

      List<Object[]> joinSQLParams = new ArrayList();
      List<QFilter> joinFilters = new ArrayList();
      // Raw SQL join filters of covered objects are written after all joins, one per line, each
      // with its own SQL text and parameters. Only AND nests are allowed; an OR nest that is a raw
      // SQL filter throws.
      for (String objectName : this.myFullObjNameSet) {
         QFilter joinFilter = this.allJoinFilterMap.get(objectName);
         joinFilters.clear();
         if (joinFilter != null && joinFilter.isJoinSQLFilter()) {
            joinFilters.add(joinFilter);
            List<QFilter.QFilterNest> nests = joinFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
               if (nest.getFilter().isJoinSQLFilter()) {
                  if (!nest.isAnd()) {
                     throw new RuntimeException("Join filter cann't be or: " + joinFilter);
                  }

                  joinFilters.add(nest.getFilter());
               }
            }

            for (QFilter joinFilterItem : joinFilters) {
               sql.append("\r\n");
               QParameter qp = joinFilterItem.__getSelfDefinedQParameter();
               sql.append(qp.getSql());
               joinSQLParams.add(qp.getParameters());
            }
         }
      }

      // The where text may now start with the locale condition added above.
      if (sqlWhere != null) {
         sql.append("\r\nWHERE ").append(sqlWhere);
      }

      if (sqlGroupBy != null) {
         sql.append(sqlGroupBy);
      }

      if (sqlHaving != null) {
         sql.append(sqlHaving);
      }

      if (sqlOrderBy != null) {
         sql.append(sqlOrderBy);
      }

      // Filters used by this build are remembered and carried to later queries by
      // inheriteQueryRuntimeInfo.
      ret.sql = sql.toString();
      if (whereFilter != null) {
         this.usedFilterAndHavingSet.add(whereFilter);
      }

      if (havingFilter != null) {
         this.usedFilterAndHavingSet.add(havingFilter);
      }

      // Parameter order must follow the SQL text: join ON filters first, since the joins come
      // before WHERE.
      for (JoinTableInfo join : joinWithFilters) {
         ret.addParams(join.getJoinParameters());
      }

      for (Object[] ps : joinSQLParams) {
         ret.addParams(ps);
      }

      // The language join filter sits inside the locale condition at the front of WHERE, so its
      // parameters come before the where filter's.
      if (langAsMainQP != null) {
         ret.addParams(langAsMainQP.getParameters());
      }

      if (whereQP != null) {
         ret.addParams(whereQP.getParameters());
      }

      if (havingQP != null) {
         ret.addParams(havingQP.getParameters());
      }

      // Stores the where filter without the locale condition; query() and getQueryParameter check
      // this filter.
      ret.genQueryParameterWhereQFilter = whereFilter;
      // Marker parameters left by huge-IN rewrites are dropped: [a, marker, b] becomes [a, b]. The
      // array is only copied when a marker is found.
      if (ret.params != null && ret.params.length > 0) {
         boolean hasRemoveParameter = false;
         for (Object param : ret.params) {
            if (param == HugeInUtil.REMOVED_PARAMETER) {
               hasRemoveParameter = true;
               break;
            }
         }

         if (hasRemoveParameter) {
            List<Object> newParams = new ArrayList(ret.params.length);
            for (Object param : ret.params) {
               if (param != HugeInUtil.REMOVED_PARAMETER) {
                  newParams.add(param);
               }
            }

            ret.params = newParams.toArray();
         }

         return ret;
      }

      return ret;
   }

   /**
    * Sorts the given list in place by the strategy chosen by SORT_JOINTABLE_BYWORDS.
    */
   private void sortJoinTable(List<JoinTableInfo> joinTableList) {
      if (SORT_JOINTABLE_BYWORDS) {
         this.sortByWords(joinTableList);
      } else {
         this.sortByOnCondition(joinTableList);
      }

   }

   /**
    * Returns lower-case table names: the main entity table when asked, entry, extend and language
    * tables only when their flag is set, and every other join type always.
    */
   public Set<String> getTables(boolean withMainEntity, boolean withMainEntityEntry, boolean withExtends, boolean withLang) {
      Set<String> tableNameSet = new HashSet(this.ctx.getJoinTableList().size() + 1);
      if (withMainEntity) {
         tableNameSet.add(this.entityType.getAlias().toLowerCase());
      }

      for (JoinTableInfo join : this.ctx.getJoinTableList()) {
         String joinTable = join.getTable().toLowerCase();
         switch(join.getJoinTableType()) {
         case entry:
            if (withMainEntityEntry) {
               tableNameSet.add(joinTable);
            }
            break;
         case extend:
            if (withExtends) {
               tableNameSet.add(joinTable);
            }
            break;
         case multi_lang:
            if (withLang) {
               tableNameSet.add(joinTable);
            }
            break;
         default:
            tableNameSet.add(joinTable);
         }
      }

      return tableNameSet;
   }

   public IDataEntityType getDataEntityType() {
      return this.entityType;
   }

   /**
    * Aliases in the same order as the select fields.
    */
   public String[] getSelectFieldAlias() {
      String[] alias = new String[this.selectFields.length];

      for(int i = 0; i < alias.length; ++i) {
         alias[i] = this.selectFields[i].getAlias();
      }

      return alias;
   }

   public PropertyField[] getSelectFields() {
      return this.selectFields;
   }

   public String getFullObjName() {
      return this.fullObjName;
   }

   public String getParentFK() {
      return this.parentFK;
   }

   public String toString() {
      return this.fullObjName;
   }

   public DBRoute getDBRoute() {
      return this.dbRoute;
   }

   public void setDBRoute(DBRoute dbRoute) {
      this.dbRoute = dbRoute;
   }

   public Set<DBConfig> getDBConfigSet() {
      return this.dbConfigSet;
   }

   public void setDBConfigSet(Set<DBConfig> dbConfigSet) {
      this.dbConfigSet = dbConfigSet;
   }

   Set<QFilter> usedFilterAndHaving() {
      return this.usedFilterAndHavingSet;
   }

   /**
    * Merges a sub-query's select fields into a new query for this object, so both run as one SQL.
    * A sub-query that has an EXISTS subquery is not merged and this query is returned.
    */
   public SingleQuery optMerge(SingleQuery subBDQuery) {
      if (subBDQuery.isExistsSubquery()) {
         return this;
      } else {
         // This query's inner foreign-key field for the sub-object is dropped, and its alias.field
         // pair remembered, since the merged join makes it unneeded.
         List<PropertyField> mergedFields = new ArrayList(this.selectFields.length + subBDQuery.selectFields.length);
         EntityItem ei = this.allCtx.getEntityItem(subBDQuery.getFullObjName());
         Set<String> excludePKFieldSet = new HashSet(4);
         String fkName = ei.joinProperty.getParentJoinPropertyType().getName().toLowerCase(Locale.ENGLISH);
         for (PropertyField field : this.selectFields) {
            if (field.isInnerField() && field.getName().toLowerCase(Locale.ENGLISH).equals(fkName)) {
               excludePKFieldSet.add(field.getEntityAlias() + '.' + field.getField());
            } else {
               mergedFields.add(field);
            }
         }

         // The sub-query's inner primary-key field is kept only when its alias is not the link
         // alias and no merged inner field already has that alias.
         String pkName = ei.joinProperty.getSubJoinPropertyType().getName().toLowerCase(Locale.ENGLISH);
         for (PropertyField field : subBDQuery.selectFields) {
            if (field.isInnerField() && field.getName().toLowerCase(Locale.ENGLISH).equals(pkName)) {
               // For "bill.entry" the root segment is cut, giving "entry", and the link alias is
               // QUERY_INNER_PK_PREFIX plus "entry".
               String nameWithoutRoot = subBDQuery.getFullObjName();
               nameWithoutRoot = nameWithoutRoot.substring(nameWithoutRoot.indexOf('.') + 1);
               String linkParentPKAlias = ORMImpl.QUERY_INNER_PK_PREFIX + nameWithoutRoot;
               if (!field.getAlias().equals(linkParentPKAlias)) {
                  boolean ignoreSameAliasCol = false;
                  for (PropertyField mf : mergedFields) {
                     if (mf.isInnerField() && field.getAlias().equals(mf.getAlias())) {
                        ignoreSameAliasCol = true;
                        break;
                     }
                  }

                  if (!ignoreSameAliasCol) {
                     mergedFields.add(field);
                  }
               }
            } else if (this.returnMultiKTypeInnerField(field, subBDQuery) && (!excludePKFieldSet.contains(field.getEntityAlias() + '.' + field.getField()) || !this.needRemoveMultilBaseDatePkId(subBDQuery, field, pkName))) {
               mergedFields.add(field);
            }
         }

         PropertyField[] selectFields = mergedFields.toArray(new PropertyField[mergedFields.size()]);
         List<PropertyField> performJoinFieldList = new ArrayList();
         if (this.performJoinFieldList != null) {
            performJoinFieldList.addAll(this.performJoinFieldList);
         }

         if (subBDQuery.performJoinFieldList != null) {
            performJoinFieldList.addAll(subBDQuery.performJoinFieldList);
         }

         List<QueryTreeNode> subQueryNodesBak = this.subQueryNodes;
         // The new query shares all filter maps, and takes the OR of both queries' user-filter and
         // order-by flags.
         SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType, this.fullObjName, selectFields, performJoinFieldList, this.allJoinFilterMap, this.allFilterMap, this.allOrderByList, this.allGroupByList, this.allHavingFilterMap, this.top, this.start, this.limit, this.allCtx, this.withUserOriginFilter || subBDQuery.withUserOriginFilter, this.orderByOnSQL || subBDQuery.orderByOnSQL);
         newQuery.shouldSelectPk = this.shouldSelectPk;
         // The sub-query's state is copied first, then this query's; sets and flags add up, but
         // dbConfigSet is cleared on each call, so this query's configs are what remain.
         this.inheriteQueryRuntimeInfo(newQuery, subBDQuery);
         this.inheriteQueryRuntimeInfo(newQuery, this);
         newQuery.subQueryNodes = subQueryNodesBak;
         return newQuery;
      }
   }

   /**
    * Says whether a multi-basedata key field repeated from the parent can be removed. It is kept
    * when the primary key must be selected, when another sub-query field lies under the field's
    * alias path and is not the inner key, or when the user selected that same alias.field.
    */
   private boolean needRemoveMultilBaseDatePkId(SingleQuery subBDQuery, PropertyField field, String pkName) {
      if (this.shouldSelectPk) {
         return false;
      } else {
         PropertyField[] userSelectFields = this.allCtx.getUserSelectFields();
         for (PropertyField sameObjectField : subBDQuery.selectFields) {
            if (sameObjectField != field && sameObjectField.getEntityAlias() != null && sameObjectField.getEntityAlias().startsWith(field.getEntityAlias() + '.') && (!sameObjectField.isInnerField() || !sameObjectField.getName().equalsIgnoreCase(pkName))) {
               return false;
            }
         }

         for (PropertyField userSelectField : userSelectFields) {
            String onlyName = userSelectField.getEntityAlias() + '.' + userSelectField.getField();
            String multilBaseDatePkFieldName = field.getEntityAlias() + '.' + field.getField();
            if (onlyName.equals(multilBaseDatePkFieldName)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Each added field either renames a matching inner select field to the added alias, changing
    * that field object in place, or is appended. Inner fields whose names appear in removedInner
    * are then dropped, ignoring case; other fields with those names stay.
    */
   public SingleQuery optMergeFields(List<PropertyField> added, List<PropertyField> removedInner) {
      List<PropertyField> append = new ArrayList();
      for (PropertyField addField : added) {
         boolean exists = false;
         for (PropertyField field : this.selectFields) {
            if (field.isInnerField() && field.isSameWith(addField)) {
               field.setAlias(addField.getAlias());
               exists = true;
               break;
            }
         }

         if (!exists) {
            append.add(addField);
         }
      }

      int len = this.selectFields.length;
      int appendLen = append.size();
      PropertyField[] selectFields = new PropertyField[len + appendLen];
      System.arraycopy(this.selectFields, 0, selectFields, 0, len);

      for(int i = 0; i < appendLen; ++i) {
         selectFields[len + i] = append.get(i);
      }

      if (removedInner.size() > 0) {
         Set<String> nameSet = new HashSet(removedInner.size());
         for (PropertyField rm : removedInner) {
            nameSet.add(rm.getName().toLowerCase());
         }

         List<PropertyField> selectFieldList = new ArrayList(selectFields.length);
         for (PropertyField field : selectFields) {
            // Only inner fields can be removed by name here.
            if (!field.isInnerField() || !nameSet.contains(field.getName().toLowerCase())) {
               selectFieldList.add(field);
            }
         }

         if (selectFieldList.size() != selectFields.length) {
            selectFields = selectFieldList.toArray(new PropertyField[selectFieldList.size()]);
         }
      }

      List<QueryTreeNode> subQueryNodesBak = this.subQueryNodes;
      SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType, this.fullObjName, selectFields, this.performJoinFieldList, this.allJoinFilterMap, this.allFilterMap, this.allOrderByList, this.allGroupByList, this.allHavingFilterMap, this.top, this.start, this.limit, this.allCtx, this.withUserOriginFilter, this.orderByOnSQL);
      newQuery.shouldSelectPk = this.shouldSelectPk;
      this.inheriteQueryRuntimeInfo(newQuery, this);
      newQuery.subQueryNodes = subQueryNodesBak;
      return newQuery;
   }

   /**
    * Writes the filter into the shared where map under the main object, so this instance's next
    * build and every query sharing the map see it too.
    */
   public SingleQuery optResetFilter(QFilter filter) {
      List<QueryTreeNode> subQueryNodesBak = this.subQueryNodes;
      this.allFilterMap.put(this.fullObjName, filter);
      SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType, this.fullObjName, this.selectFields, this.performJoinFieldList, this.allJoinFilterMap, this.allFilterMap, this.allOrderByList, this.allGroupByList, this.allHavingFilterMap, this.top, this.start, this.limit, this.allCtx, this.withUserOriginFilter, this.orderByOnSQL);
      newQuery.shouldSelectPk = this.shouldSelectPk;
      this.inheriteQueryRuntimeInfo(newQuery, this);
      newQuery.subQueryNodes = subQueryNodesBak;
      return newQuery;
   }

   /**
    * Builds a fresh context and SQL from the current fields and maps, carrying over runtime state
    * and sub-query nodes.
    */
   public SingleQuery optRebuild() {
      List<QueryTreeNode> subQueryNodesBak = this.subQueryNodes;
      SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType, this.fullObjName, this.selectFields, this.performJoinFieldList, this.allJoinFilterMap, this.allFilterMap, this.allOrderByList, this.allGroupByList, this.allHavingFilterMap, this.top, this.start, this.limit, this.allCtx, this.withUserOriginFilter, this.orderByOnSQL);
      newQuery.shouldSelectPk = this.shouldSelectPk;
      this.inheriteQueryRuntimeInfo(newQuery, this);
      newQuery.subQueryNodes = subQueryNodesBak;
      return newQuery;
   }

   public SingleQuery optRebuildForCount(String countSelectField) {
      return this.optRebuildFields(countSelectField);
   }

   /**
    * Parses the select text into fields for this entity's name. shouldSelectPk is not carried over
    * here and stays false on the new query.
    */
   public SingleQuery optRebuildFields(String selectFields) {
      List<PropertyField> list = SelectFields.parseFrom(selectFields).createPropertyFields(this.entityType.getName());
      PropertyField[] selectFieldsForCount = list.toArray(new PropertyField[list.size()]);
      return this.optRebuildFields(selectFieldsForCount);
   }

   /**
    * Also replaces the main object's where filter in the shared map before building.
    */
   public SingleQuery optRebuildFields(String selectFields, QFilter filter) {
      List<QueryTreeNode> subQueryNodesBak = this.subQueryNodes;
      this.allFilterMap.put(this.fullObjName, filter);
      List<PropertyField> list = SelectFields.parseFrom(selectFields).createPropertyFields(this.entityType.getName());
      PropertyField[] selectFieldsForCount = list.toArray(new PropertyField[list.size()]);
      SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType, this.fullObjName, selectFieldsForCount, this.performJoinFieldList, this.allJoinFilterMap, this.allFilterMap, this.allOrderByList, this.allGroupByList, this.allHavingFilterMap, this.top, this.start, this.limit, this.allCtx, this.withUserOriginFilter, this.orderByOnSQL);
      this.inheriteQueryRuntimeInfo(newQuery, this);
      newQuery.subQueryNodes = subQueryNodesBak;
      return newQuery;
   }

   /**
    * New query with the given fields; shouldSelectPk is left false, as with the other
    * optRebuildFields forms.
    */
   public SingleQuery optRebuildFields(PropertyField[] selectFields) {
      List<QueryTreeNode> subQueryNodesBak = this.subQueryNodes;
      SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType, this.fullObjName, selectFields, this.performJoinFieldList, this.allJoinFilterMap, this.allFilterMap, this.allOrderByList, this.allGroupByList, this.allHavingFilterMap, this.top, this.start, this.limit, this.allCtx, this.withUserOriginFilter, this.orderByOnSQL);
      this.inheriteQueryRuntimeInfo(newQuery, this);
      newQuery.subQueryNodes = subQueryNodesBak;
      return newQuery;
   }

   /**
    * Adds the source's used filters and filter objects to the target, ORs its three flags in, and
    * replaces the target's dbConfigSet with a copy of the source's contents.
    */
   private void inheriteQueryRuntimeInfo(SingleQuery query, SingleQuery inheriteFrom) {
      query.usedFilterAndHavingSet.addAll(inheriteFrom.usedFilterAndHavingSet);
      query.curFilterObjSet.addAll(inheriteFrom.curFilterObjSet);
      query.withUserOriginFilter = query.withUserOriginFilter || inheriteFrom.withUserOriginFilter;
      query.isForceInnerJoin = query.isForceInnerJoin || inheriteFrom.isForceInnerJoin;
      query.orderByOnSQL = query.orderByOnSQL || inheriteFrom.orderByOnSQL;
      if (query.dbConfigSet == null) {
         query.dbConfigSet = new HashSet();
      } else {
         query.dbConfigSet.clear();
      }

      if (inheriteFrom.dbConfigSet != null) {
         query.dbConfigSet.addAll(inheriteFrom.dbConfigSet);
      }

   }

   /**
    * Current text without any rebuild check, TOP or hint; the params getter below works the same
    * way.
    */
   public String getSql() {
      return this.queryParameter.sql;
   }

   public Object[] getParams() {
      return this.queryParameter.params;
   }

   public QFilter getGenQueryParameterWhereQFilter() {
      return this.queryParameter.genQueryParameterWhereQFilter;
   }

   /**
    * Returns a new list with tables whose name starts with "TMP_" (case-sensitive) after all
    * others, each group in its original order; a null or empty input gives an empty list.
    */
   private List<JoinTableInfo> handlerJoinOrderForTemp(List<JoinTableInfo> joinTableList) {
      List<JoinTableInfo> newList = new ArrayList();
      List<JoinTableInfo> tempList = new ArrayList();
      if (!CollectionUtils.isEmpty(joinTableList)) {
         // temporary tables are joined last
         for (JoinTableInfo joinTableInfo : joinTableList) {
            if (joinTableInfo.getTable().startsWith("TMP_")) {
               tempList.add(joinTableInfo);
            } else {
               newList.add(joinTableInfo);
            }
         }

         if (!CollectionUtils.isEmpty(tempList)) {
            newList.addAll(tempList);
         }
      }

      return newList;
   }

   public boolean isExistsSubquery() {
      return this.existsSubquery;
   }

   public void setExistsSubquery(boolean existsSubquery) {
      this.existsSubquery = existsSubquery;
   }

   public SingleQuery getSubQuey() {
      return this.subQuey;
   }

   public Map<String, String> getTableToEntity() {
      return this.tableToEntity;
   }

   public List<QueryTreeNode> getSubQueryNodes() {
      return this.subQueryNodes;
   }

   public List<QueryTreeNode> clearSubQueryNodes() {
      return this.subQueryNodes = new ArrayList();
   }

   public void addSubQueryNode(QueryTreeNode subQueryNode) {
      this.subQueryNodes.add(subQueryNode);
   }

   public void addSubQueryNodes(List<QueryTreeNode> subQueryNodes) {
      this.subQueryNodes.addAll(subQueryNodes);
   }

   public Map<String, QFilter> getAllJoinFilterMap() {
      return this.allJoinFilterMap;
   }

   private boolean containsExists(QFilter filter) {
      return QueryUtils.containsExists(filter);
   }

   public QFilter getExistsQFilter() {
      return this.existsQFilter;
   }

   public void setExistsQFilter(QFilter existsQFilter) {
      this.existsQFilter = existsQFilter;
   }

   /**
    * Used when sorting by words. If a join's root path segment differs from its parent entity
    * item's root, ignoring case, the parent path and join path are joined with a dot; otherwise
    * the alias given is returned. For join "b.c" under parent "a" the result is "a.b.c", which
    * sorts one level deeper.
    */
   private String getTableAlias(String tableAlias, EntityItem joinEntityItem) {
      if (joinEntityItem == null) {
         return tableAlias;
      } else {
         String joinAlias = joinEntityItem.getFullObjectName();
         if (joinAlias == null) {
            return tableAlias;
         } else {
            int index = joinAlias.indexOf(".");
            String rootName = joinAlias.toUpperCase(Locale.ENGLISH);
            if (index != -1) {
               rootName = joinAlias.substring(0, index).toUpperCase(Locale.ENGLISH);
            }

            EntityItemJoinProperty joinProperty = joinEntityItem.joinProperty;
            if (joinProperty == null) {
               return tableAlias;
            } else {
               EntityItem parentEI = joinProperty.getParentEntityItem();
               if (parentEI == null) {
                  return tableAlias;
               } else {
                  String parentAlias = parentEI.getFullObjectName();
                  if (joinAlias == null) {
                     return tableAlias;
                  } else {
                     int index1 = parentAlias.indexOf(".");
                     String rootName1 = parentAlias.toUpperCase(Locale.ENGLISH);
                     if (index1 != -1) {
                        rootName1 = parentAlias.substring(0, index1).toUpperCase(Locale.ENGLISH);
                     }

                     return !rootName.equals(rootName1) ? parentAlias + "." + joinAlias : tableAlias;
                  }
               }
            }
         }
      }
   }

   /**
    * Orders non-temporary joins by path depth, then alphabetically by upper-case path. When either
    * alias starts with TEMP_, the two are compared by the aliases their ON clauses name instead.
    */
   private void sortByWords(List<JoinTableInfo> joinTableList) {
      joinTableList.sort(new Comparator<JoinTableInfo>() {
         public int compare(JoinTableInfo o1, JoinTableInfo o2) {
            String a1 = o1.getTableAlias().toUpperCase(Locale.ENGLISH);
            String a2 = o2.getTableAlias().toUpperCase(Locale.ENGLISH);
            if (!a1.startsWith("TEMP_") && !a2.startsWith("TEMP_")) {
               a1 = SingleQuery.this.getTableAlias(a1, o1.getEntityItem());
               a2 = SingleQuery.this.getTableAlias(a2, o2.getEntityItem());
               // shallower paths first, then alphabetical
               int level1 = a1.length() - a1.replaceAll("\\.", "").length();
               int level2 = a2.length() - a2.replaceAll("\\.", "").length();
               int dt = level1 - level2;
               if (dt == 0) {
                  dt = a1.compareTo(a2);
               }

               return dt;
            } else {
               return o1.getJoinTableAlias().compareTo(o2.getJoinTableAlias());
            }
         }
      });
   }

   /**
    * Reorders so each join comes after the table its ON clause names. For [C joins B, B joins A, A
    * joins the FROM table]: C goes in at 0, then B (whose target A is not placed) also at 0, then
    * A at 0, giving [A, B, C]. Tables left when a chain ends are taken in map order and placed
    * right after their nearest placed ancestor.
    */
   private void sortByOnCondition(List<JoinTableInfo> joinTableList) {
      // Zero or one join needs no sorting.
      if (joinTableList.size() <= 1) {
         return;
      }

      LinkedList<JoinTableInfo> newJoinTableLIst = new LinkedList();
      Map<String, JoinTableInfo> currentTable = new HashMap(joinTableList.size());
      // The copy keeps every table so positions can still be found after tables are removed from
      // currentTable.
      Map<String, JoinTableInfo> currentTableCopy = new HashMap(joinTableList.size());
      Iterator<JoinTableInfo> iterator = joinTableList.iterator();

      while(iterator.hasNext()) {
         JoinTableInfo next = iterator.next();
         currentTable.put(next.getTableAlias(), next);
         currentTableCopy.put(next.getTableAlias(), next);
      }

      JoinTableInfo initTable = joinTableList.get(0);
      int addPosition = 0;

      // place each table right after the table its on-condition refers to
      while(true) {
         newJoinTableLIst.add(addPosition, initTable);
         if (initTable != null) {
            // Removing placed tables keeps each table from being placed twice.
            currentTable.remove(initTable.getTableAlias());
            // Follows the chain upward to the table this one joins to.
            String joinKey = initTable.getJoinTableAlias();
            initTable = currentTable.get(joinKey);
         }

         if (initTable == null) {
            Iterator<Map.Entry<String, JoinTableInfo>> currentTableIterator = currentTable.entrySet().iterator();
            if (currentTableIterator.hasNext()) {
               Map.Entry<String, JoinTableInfo> next = currentTableIterator.next();
               initTable = next.getValue();
               addPosition = this.getPosition(initTable, currentTableCopy, newJoinTableLIst);
               continue;
            }
         } else {
            addPosition = this.getPosition(initTable, currentTableCopy, newJoinTableLIst);
            if (!currentTable.isEmpty()) {
               continue;
            }
         }

         break;
      }

      // The caller's list is changed in place.
      joinTableList.clear();
      joinTableList.addAll(newJoinTableLIst);
   }

   /**
    * Returns one past the index of the nearest ancestor already placed, walking up through
    * unplaced ones; 0 when the chain reaches a table outside the join list.
    */
   private int getPosition(JoinTableInfo initTable, Map<String, JoinTableInfo> currentTableCopy, LinkedList<JoinTableInfo> newJoinTableLIst) {
      if (initTable == null) {
         return 0;
      } else {
         String joinTableAlias = initTable.getJoinTableAlias();
         JoinTableInfo joinTableInfo = currentTableCopy.get(joinTableAlias);
         if (joinTableInfo == null) {
            return 0;
         } else {
            int addPosition = newJoinTableLIst.indexOf(joinTableInfo);
            if (addPosition < 0) {
               return this.getPosition(joinTableInfo, currentTableCopy, newJoinTableLIst);
            } else {
               ++addPosition;
               return addPosition;
            }
         }
      }
   }

   public int getTop() {
      return this.top;
   }

   /**
    * Drops inner fields only for the final query when asked to, and sets the rebuild flag only
    * when at least one was dropped.
    */
   public void removeInnerField(boolean finallySingleQuery, boolean removeInnerField) {
      if (finallySingleQuery && removeInnerField) {
         List<PropertyField> pfs = new ArrayList(this.selectFields.length);
         for (PropertyField pf : this.selectFields) {
            if (!pf.isInnerField()) {
               pfs.add(pf);
            }
         }

         if (pfs.size() < this.selectFields.length) {
            this.selectFields = pfs.toArray(new PropertyField[pfs.size()]);
            this.shouldRebuildSQL = true;
         }
      }

   }

   /**
    * Keeps select fields whose full name is in the list, in their current order; an empty list
    * removes all, and the rebuild flag is set only when something was removed.
    */
   public void rebuildSelectFields(List<String> fields) {
      List<PropertyField> pfs = new ArrayList(this.selectFields.length);
      for (PropertyField pf : this.selectFields) {
         if (fields.contains(pf.getFullName())) {
            pfs.add(pf);
         }
      }

      if (pfs.size() < this.selectFields.length) {
         this.selectFields = pfs.toArray(new PropertyField[0]);
         this.shouldRebuildSQL = true;
      }

   }

   /**
    * For each replacement pair, every other join (not the main join and not the FROM replacement)
    * whose entity item is the replacement's, by identity or by full name ignoring case, is copied
    * and reattached with the main join's join field. The moved copies go first, then the remaining
    * joins; returns whether anything moved.
    */
   private boolean copyAndSet(List<JoinTableInfo> joinTableList, Map<JoinTableInfo, JoinTableInfo> replaceTableInfoMap, JoinTableInfo replaceFromJoinTableInfo, boolean replaceExtend) {
      if (replaceTableInfoMap != null && joinTableList != null && joinTableList.size() != 0) {
         List<JoinTableInfo> newJoinTableList = new ArrayList();
         String tenantId = RequestContext.get().getTenantId();
         Boolean booleanExt = SystemPropertyUtils.getBooleanExt(tenantId, ORMConfig.ENABLE_OPTIMIZE_EXTEND_MAINTABLE.getKey(), false);
         boolean replace = false;
         Iterator<Map.Entry<JoinTableInfo, JoinTableInfo>> repalceTableInfoiterator = replaceTableInfoMap.entrySet().iterator();

         while(repalceTableInfoiterator.hasNext()) {
            Map.Entry<JoinTableInfo, JoinTableInfo> repalceTableInfo = repalceTableInfoiterator.next();
            JoinTableInfo repalceTable = repalceTableInfo.getKey();
            JoinTableInfo mainTable = repalceTableInfo.getValue();
            Iterator<JoinTableInfo> joinTableInfoIterator = joinTableList.iterator();

            while(joinTableInfoIterator.hasNext()) {
               JoinTableInfo joinTableInfo = joinTableInfoIterator.next();
               EntityItem entityItem = joinTableInfo.getEntityItem();
               if (mainTable != joinTableInfo && joinTableInfo != replaceFromJoinTableInfo && (repalceTable.getEntityItem() == entityItem || repalceTable.getEntityItem().getFullObjectName().equalsIgnoreCase(entityItem.getFullObjectName()))) {
                  joinTableInfo = joinTableInfo.copy();
                  // In extend mode with the tenant flag on, a multi-language join is attached to
                  // the replacement table's alias instead of the main table's target.
                  if (joinTableInfo.getJoinTableType() == JoinTableTypeEnum.multi_lang && replaceExtend && booleanExt) {
                     joinTableInfo.setJoinTableAlias(repalceTable.getTableAlias());
                  } else {
                     joinTableInfo.setJoinTableAlias(mainTable.getJoinTableAlias());
                  }

                  joinTableInfo.setJoinField(mainTable.getJoinField());
                  replace = true;
                  newJoinTableList.add(joinTableInfo);
                  // The original is removed from the input list, which the caller then refills
                  // with the new order.
                  joinTableInfoIterator.remove();
               }
            }
         }

         if (replace) {
            if (joinTableList != null && joinTableList.size() > 0) {
               newJoinTableList.addAll(joinTableList);
            }

            joinTableList.clear();
            joinTableList.addAll(newJoinTableList);
         }

         return replace;
      } else {
         return false;
      }
   }

   public QFilter getMultiTypeQFilter() {
      return this.multiTypeQFilter;
   }

   public void setAllJoinFilterMap(Map<String, QFilter> allJoinFilterMap) {
      this.allJoinFilterMap = allJoinFilterMap;
   }

   /**
    * Changes the extend join objects in place: their field and join field become the primary key
    * column of the entity, or of the parent entity for entry types.
    */
   private void replaceJoinFieldForExtend(Map<JoinTableInfo, JoinTableInfo> extendJoinMap) {
      if (extendJoinMap != null && !extendJoinMap.isEmpty()) {
         Iterator<Map.Entry<JoinTableInfo, JoinTableInfo>> iterator = extendJoinMap.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry<JoinTableInfo, JoinTableInfo> next = iterator.next();
            JoinTableInfo extendJoinInfo = next.getKey();
            EntityItem entityItem = extendJoinInfo.getEntityItem();
            String alias;
            if (ORMConfiguration.isEntryEntityType(entityItem.entityType)) {
               alias = entityItem.getParentEntityItem().entityType.getPrimaryKey().getAlias();
            } else {
               alias = entityItem.entityType.getPrimaryKey().getAlias();
            }

            extendJoinInfo.setField(alias);
            extendJoinInfo.setJoinField(alias);
         }
      }
   }

   /**
    * Same steps as tryReplaceMainByLang, for extend tables, and only when the tenant's
    * extend-main-table setting is on. Unlike the language case the main join may use any join
    * field; the select, filter, order and group checks use the extend rules below.
    */
   private SingleQuery.ExtendReplaceMain tryReplaceMainByExtend(QFilter whereFilter, QFilter havingFilter) {
      String tenantId = RequestContext.get().getTenantId();
      Boolean booleanExt = SystemPropertyUtils.getBooleanExt(tenantId, ORMConfig.ENABLE_OPTIMIZE_EXTEND_MAINTABLE.getKey(), false);
      if (booleanExt && !this.hasJoinSQLFilter(whereFilter) && !this.hasJoinSQLFilter(this.getJoinOnFilter()) && !this.hasJoinSQLFilter(havingFilter)) {
         // Parses filters, orders and groups so the join list is complete before pairing.
         this.tryReplaceMainByLang_prePerformJoin(whereFilter, havingFilter);
         Map<SingleQueryTableInfo, SingleQueryTableInfo> mainExtendTableInfoMap = new HashMap();
         Map<String, SingleQueryTableInfo> allTableInfoMap = new HashMap(4);
         allTableInfoMap.put(this.fullObjName, SingleQueryTableInfo.createSingleQueryTableInfoByFromTable(this.entityType, this.fullObjName));
         for (JoinTableInfo join : this.ctx.getJoinTableList()) {
            allTableInfoMap.put(join.getTableAlias(), SingleQueryTableInfo.createSingleQueryTableInfoByJoinTable(join));
         }

         for (JoinTableInfo extendJoinTable : this.ctx.getJoinTableList()) {
            if (extendJoinTable.getJoinTableType() == JoinTableTypeEnum.extend) {
               boolean findMain = false;
               String mainAlias = extendJoinTable.getJoinTableAlias();
               for (JoinTableInfo mainJoin : this.ctx.getJoinTableList()) {
                  if (mainJoin.getTableAlias().equals(mainAlias)) {
                     SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(mainJoin.getTableAlias());
                     SingleQueryTableInfo extendTable = allTableInfoMap.get(extendJoinTable.getTableAlias());
                     mainExtendTableInfoMap.put(mainTableInfo, extendTable);
                     findMain = true;
                     break;
                  }
               }

               // No joined table matches the ON target, so the extend table hangs off the FROM
               // table.
               if (!findMain) {
                  SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(this.fullObjName);
                  SingleQueryTableInfo extendTable = allTableInfoMap.get(extendJoinTable.getTableAlias());
                  mainExtendTableInfoMap.put(mainTableInfo, extendTable);
               }
            }
         }

         Map<SingleQueryTableInfo, SingleQueryTableInfo> replaceMap = new HashMap();
         if (!mainExtendTableInfoMap.isEmpty()) {
            Map<String, String> replaceAliasMap = new HashMap();
            for (Map.Entry<SingleQueryTableInfo, SingleQueryTableInfo> entry : mainExtendTableInfoMap.entrySet()) {
               SingleQueryTableInfo mainJoin = entry.getKey();
               SingleQueryTableInfo extendJoin = entry.getValue();
               boolean canIgnoreJoin = true;
               // An INNER join hint on either table keeps the main table.
               if (!mainJoin.isFromTable()) {
                  canIgnoreJoin &= mainJoin.joinTable.getJoin() != ORMHint.JoinHint.INNER;
               }

               if (!extendJoin.isFromTable()) {
                  canIgnoreJoin &= extendJoin.joinTable.getJoin() != ORMHint.JoinHint.INNER;
               }

               canIgnoreJoin &= this.canReplaceByExtend_selectFields(mainJoin);
               if (canIgnoreJoin) {
                  String pk = mainJoin.entityType.getPrimaryKey().getName().toLowerCase();
                  canIgnoreJoin &= this.canReplaceByExtend_QFilter(mainJoin, extendJoin, pk, whereFilter);
                  if (canIgnoreJoin) {
                     canIgnoreJoin &= this.canReplaceByExtend_QFilter(mainJoin, extendJoin, pk, havingFilter);
                  }

                  if (canIgnoreJoin && extendJoin.joinTable.getJoinFilters() != null) {
                     canIgnoreJoin &= this.canReplaceByExtend_QFilter(mainJoin, extendJoin, pk, extendJoin.joinTable.getJoinFilters());
                  }

                  if (canIgnoreJoin) {
                     canIgnoreJoin &= this.canReplaceByExtend_orderBy(mainJoin, extendJoin, pk);
                  }

                  if (canIgnoreJoin) {
                     canIgnoreJoin &= this.canReplaceByExtend_groupBy(mainJoin, extendJoin, pk);
                  }
               }

               // Other joins whose ON clause names the main table must use its primary key column,
               // or the main table stays.
               if (canIgnoreJoin) {
                  for (SingleQueryTableInfo join : allTableInfoMap.values()) {
                     if (!join.isFromTable() && join != mainJoin && join != extendJoin && join.joinTable.getJoinTableAlias().equalsIgnoreCase(mainJoin.getTableAlias())) {
                        String pkField = mainJoin.entityType.getPrimaryKey().getAlias();
                        if (!join.joinTable.getJoinField().equalsIgnoreCase(pkField)) {
                           canIgnoreJoin = false;
                           break;
                        }
                     }
                  }
               }

               // Accepted pairs are used the same way as in the language case: an alias
               // replacement and an extend-to-main entry.
               if (canIgnoreJoin) {
                  replaceAliasMap.put(mainJoin.getTableAlias(), extendJoin.getTableAlias());
                  replaceMap.put(extendJoin, mainJoin);
               }
            }

            final Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap = new HashMap();
            JoinTableInfo replaceFromJoinTableInfo = null;
            for (Map.Entry<SingleQueryTableInfo, SingleQueryTableInfo> engry : replaceMap.entrySet()) {
               SingleQueryTableInfo main = engry.getValue();
               if (main.isFromTable()) {
                  replaceFromJoinTableInfo = engry.getKey().joinTable;
               } else {
                  replaceMainJoinTableInfoMap.put(engry.getKey().joinTable, main.joinTable);
               }
            }

            // Not used as a resource; the finally block in createQueryParameter clears this alias
            // replacement.
            this.ctx.setReplaceEntityAliasMap(replaceAliasMap);
            final JoinTableInfo aReplaceFromJoinTableInfo = replaceFromJoinTableInfo;
            return new SingleQuery.ExtendReplaceMain() {
               public void close() {
                  SingleQuery.this.ctx.setReplaceEntityAliasMap(null);
               }

               public Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap() {
                  return replaceMainJoinTableInfoMap;
               }

               public JoinTableInfo replaceFromJoinTableInfo() {
                  return aReplaceFromJoinTableInfo;
               }
            };
         }

         return empty_ExtendReplaceMain;
      } else {
         return empty_ExtendReplaceMain;
      }
   }

   /**
    * Every select field, and each property inside a field with no entity alias, must pass
    * ignoreForExtend.
    */
   private boolean canReplaceByExtend_selectFields(SingleQueryTableInfo mainJoin) {
      String joinFullObjectAliasName = mainJoin.getTableAlias();
      String pk = mainJoin.entityType.getPrimaryKey().getName().toLowerCase();
      for (PropertyField pf : this.selectFields) {
         String fullObjectAliasName = pf.getEntityAlias();
         if (StringUtils.isEmpty(fullObjectAliasName)) {
            Collection<PropertyField> propertyFields = pf.getPropertySegExpress().getPropertyFields();
            if (propertyFields != null && propertyFields.size() > 0) {
               for (PropertyField mulField : propertyFields) {
                  String entityAlias = mulField.getEntityAlias();
                  if (!this.ignoreForExtend(mainJoin, pk, joinFullObjectAliasName, entityAlias, mulField, this.selectFields)) {
                     return false;
                  }
               }
            }
         }

         if (!this.ignoreForExtend(mainJoin, pk, joinFullObjectAliasName, fullObjectAliasName, pf, this.selectFields)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Fails when any select field on the same object as this field is a multi-language GL field.
    * For a field on the main table, every non-key property it uses must have a non-empty table
    * group on the main entity.
    */
   private boolean ignoreForExtend(SingleQueryTableInfo mainJoin, String pk, String joinFullObjectAliasName, String entityAlias, PropertyField field, PropertyField[] fields) {
      if (!this.withoutMultiGlLangProperty(Arrays.asList(fields), field)) {
         return false;
      } else {
         if (joinFullObjectAliasName.equals(entityAlias)) {
            List<PropertyField> pfs = new ArrayList();
            if (field.isExpress()) {
               pfs.addAll(field.getPropertySegExpress().getPropertyFields());
            } else {
               pfs.add(field);
            }

            for (PropertyField pf : pfs) {
               if (joinFullObjectAliasName.equals(pf.getFullObjectName()) && !pf.getName().equals(pk)) {
                  IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
                  String tableGroup = pType.getTableGroup();
                  if (StringUtils.isEmpty(tableGroup)) {
                     return false;
                  }
               }
            }
         }

         return true;
      }
   }

   /**
    * Expressions are flattened on both sides; false when any flattened select field on the same
    * object as one of the field's properties is both multi-language and a GL field.
    */
   private boolean withoutMultiGlLangProperty(List<PropertyField> fields, PropertyField field) {
      List<PropertyField> tempFields = new ArrayList();
      for (PropertyField tempField : fields) {
         if (tempField.isExpress()) {
            tempFields.addAll(tempField.getPropertySegExpress().getPropertyFields());
         } else {
            tempFields.add(tempField);
         }
      }

      List<PropertyField> pfs = new ArrayList();
      if (field.isExpress()) {
         pfs.addAll(field.getPropertySegExpress().getPropertyFields());
      } else {
         pfs.add(field);
      }

      for (PropertyField pf : pfs) {
         for (PropertyField tempField : tempFields) {
            if (pf.getFullObjectName().equalsIgnoreCase(tempField.getFullObjectName()) && tempField.isMultiLangProperty() && tempField.isGLField()) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Checked only when ORDER BY goes into the SQL. Items with no property or with an expression
    * fail; on the main object a non-key property passes only when the main entity has it and it
    * has a table group or is multi-language.
    */
   private boolean canReplaceByExtend_orderBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo extendJoin, String pk) {
      if (this.orderByOnSQL) {
         for (OrderByInfo ob : this.getOrderInfoList()) {
            String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
            PropertySegExpress pe = ob.getPropertySegExpress();
            if (pe == null || pe.isExpress()) {
               return false;
            }

            if (!ob.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
               continue;
            }

            PropertyField pf = pe.getPropertyField();
            if (pf.getName().equals(pk)) {
               continue;
            }

            IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
            if (pType == null) {
               return false;
            }

            String tableGroup = pType.getTableGroup();
            if (!StringUtils.isEmpty(tableGroup) || pf.isMultiLangProperty()) {
               continue;
            }

            return false;
         }
      }

      return true;
   }

   /**
    * Same rules as the extend order-by check, applied to group-by items.
    */
   private boolean canReplaceByExtend_groupBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo extendJoin, String pk) {
      for (GroupByInfo gb : this.getGroupByInfoList()) {
         String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
         PropertySegExpress pe = gb.getPropertySegExpress();
         if (pe == null || pe.isExpress()) {
            return false;
         }

         if (!gb.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
            continue;
         }

         PropertyField pf = pe.getPropertyField();
         if (pf.getName().equals(pk)) {
            continue;
         }

         IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
         if (pType == null) {
            return false;
         }

         String tableGroup = pType.getTableGroup();
         if (!StringUtils.isEmpty(tableGroup) || pf.isMultiLangProperty()) {
            continue;
         }

         return false;
      }

      return true;
   }

   /**
    * First collects every property the segments refer to (the parsed value when it is an
    * expression, otherwise the property) plus all select fields. Then fails on any full-text match
    * and checks each segment's value, or its property when the value is not an expression or does
    * not parse, with extendHasProperty.
    */
   private boolean canReplaceByExtend_QFilter(SingleQueryTableInfo mainJoin, SingleQueryTableInfo extendJoin, String pk, QFilter whereFilter) {
      if (whereFilter != null) {
         List<QFilter> segs = new ArrayList(16);
         segs.add(whereFilter);
         for (QFilter.QFilterNest nest : whereFilter.getNests(true)) {
            segs.add(nest.getFilter());
         }

         String mainFullObjectName = mainJoin.getTableAlias();
         List<PropertyField> tempFields = new ArrayList();
         // Full-text segments are skipped while collecting; the second loop fails on them.
         for (QFilter f : segs) {
            if (QMatches.isFtlike(f)) {
               continue;
            }

            PropertyField pf = f.__getParsedProperty(this.ctx);
            if (f.isExpressValue()) {
               PropertyField tempPF = f.__getParsedExpressValue(this.ctx);
               if (tempPF == null) {
                  tempFields.add(pf);
                  continue;
               }

               if (tempPF.isExpress()) {
                  tempFields.addAll(tempPF.getPropertySegExpress().getPropertyFields());
                  continue;
               }

               tempFields.add(tempPF);
               continue;
            }

            tempFields.add(pf);
         }

         // Select fields count too, so a selected extend field lets a key-only filter pass.
         for (PropertyField selectField : this.selectFields) {
            if (selectField.isExpress()) {
               tempFields.addAll(selectField.getPropertySegExpress().getPropertyFields());
            } else {
               tempFields.add(selectField);
            }
         }

         for (QFilter f : segs) {
            if (QMatches.isFtlike(f)) {
               return false;
            }

            PropertyField pf = f.__getParsedProperty(this.ctx);
            if (f.isExpressValue()) {
               PropertyField tmepPF = f.__getParsedExpressValue(this.ctx);
               if (tmepPF == null) {
                  tmepPF = pf;
               }

               if (tmepPF != null && this.extendHasProperty(tempFields, tmepPF, mainFullObjectName, mainJoin, pk, false)) {
                  continue;
               }

               return false;
            }

            if (!this.extendHasProperty(tempFields, pf, mainFullObjectName, mainJoin, pk, false)) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * On the main object a non-key property needs a table group or must be multi-language. The
    * primary key passes only when some collected field on the same object has a table group. For
    * example, "id = ?" with no table-group field anywhere fails, so the join is kept.
    */
   private boolean extendHasProperty(List<PropertyField> tempFields, PropertyField rootPF, String mainFullObjectName, SingleQueryTableInfo mainJoin, String pk, boolean isMatchPF) {
      // The instance returned by the context is checked; null passes.
      rootPF = this.ctx.putPerformJoinField(rootPF);
      if (rootPF != null) {
         List<PropertyField> pfs = new ArrayList();
         if (rootPF.isExpress()) {
            pfs.addAll(rootPF.getPropertySegExpress().getPropertyFields());
         } else {
            pfs.add(rootPF);
         }

         for (PropertyField pf : pfs) {
            if (pf != null && mainFullObjectName.equals(pf.getFullObjectName())) {
               if (!pf.getName().equals(pk)) {
                  IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
                  if (pType == null) {
                     return false;
                  }

                  String tableGroup = pType.getTableGroup();
                  if (!StringUtils.isEmpty(tableGroup) || pf.isMultiLangProperty()) {
                     continue;
                  }

                  return false;
               }

               // the primary key alone is only usable when some extend field is also involved
               boolean existExtend = false;
               for (PropertyField field : tempFields) {
                  if (pf == null || field == null || !pf.getFullObjectName().equalsIgnoreCase(field.getFullObjectName())) {
                     continue;
                  }

                  IDataEntityProperty pType = field.getPeropertyType();
                  if (pType == null) {
                     continue;
                  }

                  String tableGroup = pType.getTableGroup();
                  if (!StringUtils.isEmpty(tableGroup)) {
                     existExtend = true;
                     break;
                  }
               }

               if (!existExtend) {
                  return false;
               }
            }
         }
      }

      return true;
   }

   /**
    * Hides a multi-class item's id field unless it is wanted. When the parent join property's
    * class is kd.bos.entity.property.ItemClassProp and the alias is its name plus ".id" (for
    * "group", "group.id"), the field is kept only if the primary key must be selected or either
    * query selects that alias. Every other field, and any error, gives true.
    */
   private boolean returnMultiKTypeInnerField(PropertyField field, SingleQuery subQuey) {
      try {
         EntityItem entityItem = this.allCtx.getEntityItem(field.getFullObjectName());
         EntityItemJoinProperty joinProperty = entityItem.joinProperty;
         if (joinProperty == null) {
            return true;
         } else {
            IDataEntityProperty parentJoinPropertyType = joinProperty.getParentJoinPropertyType();
            if (parentJoinPropertyType != null && "kd.bos.entity.property.ItemClassProp".equalsIgnoreCase(parentJoinPropertyType.getClass().getName())) {
               String name = parentJoinPropertyType.getName();
               return !(name + ".id").equalsIgnoreCase(field.getAlias()) ? true : (this.shouldSelectPk ? true : this.selectFieldContainthisField(field, subQuey));
            } else {
               return true;
            }
         }
      } catch (Exception e) {
         log.error("judge error:", e);
         return true;
      }
   }

   /**
    * Aliases are compared trimmed and ignoring case, first against this query, then against the
    * sub-query.
    */
   private boolean selectFieldContainthisField(PropertyField field, SingleQuery subQuey) {
      for (PropertyField selectField : this.selectFields) {
         if (field.getAlias().trim().equalsIgnoreCase(selectField.getAlias().trim())) {
            return true;
         }
      }

      for (PropertyField selectField : subQuey.getSelectFields()) {
         if (field.getAlias().trim().equalsIgnoreCase(selectField.getAlias().trim())) {
            return true;
         }
      }

      return false;
   }

   static {
      // Both observers start from the declared defaults and replace the flags when the
      // configuration changes.
      ConfigurationUtil.observeBoolean("orm.opt.innerjoin.enable", ENABLE_INNERJOIN, (b) -> {
         ENABLE_INNERJOIN = b;
      });
      ConfigurationUtil.observeBoolean("orm.opt.sortjointable.bywords", SORT_JOINTABLE_BYWORDS, (b) -> {
         SORT_JOINTABLE_BYWORDS = b;
      });
      // A missing or unparsable property reads as false, since only "true" parses to true.
      ENABLE_OPTIMIZE_LANG_MAINTABLE = Boolean.parseBoolean(System.getProperty("orm.optimize.langmaintable", "true"));
      log = LogFactory.getLog(SingleQuery.class);
      // Returned when language replacement is off or finds nothing; close is a no-op, so closing
      // it changes nothing on the context.
      empty_LangReplaceMain = new SingleQuery.LangReplaceMain() {
         public void close() {
         }

         public Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap() {
            return Collections.emptyMap();
         }

         public JoinTableInfo replaceFromJoinTableInfo() {
            return null;
         }
      };
      // Returned when extend replacement does not apply; createQueryParameter compares against
      // this instance to skip the second build.
      empty_ExtendReplaceMain = new SingleQuery.ExtendReplaceMain() {
         public void close() {
         }

         public Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap() {
            return Collections.emptyMap();
         }

         public JoinTableInfo replaceFromJoinTableInfo() {
            return null;
         }
      };
   }

   /**
    * Holds the SQL text, its parameters in placeholder order and the where filter used to build
    * it. Fields are package-private and written directly during a build.
    */
   public static class QueryParameter {
      String sql;
      Object[] params;
      QFilter genQueryParameterWhereQFilter;

      /**
       * Null or empty arrays are ignored; the first non-empty array is stored as given, and later
       * ones are joined into a new array, so [a, b] then [c] gives [a, b, c].
       */
      private void addParams(Object[] params) {
         if (params != null && params.length > 0) {
            if (this.params != null && this.params.length != 0) {
               Object[] both = new Object[this.params.length + params.length];
               System.arraycopy(this.params, 0, both, 0, this.params.length);
               System.arraycopy(params, 0, both, this.params.length, params.length);
               this.params = both;
            } else {
               this.params = params;
            }
         }

      }

      public String toString() {
         return this.sql;
      }

      public String getSql() {
         return this.sql;
      }

      public Object[] getParams() {
         return this.params;
      }
   }

   /**
    * close declares no checked exception, so a try-with-resources block on it needs no catch.
    */
   private interface ExtendReplaceMain extends AutoCloseable {
      void close();

      Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap();

      JoinTableInfo replaceFromJoinTableInfo();
   }

   /**
    * Same shape as ExtendReplaceMain; createQueryParameter uses it in try-with-resources so the
    * alias replacement is cleared when the block ends.
    */
   private interface LangReplaceMain extends AutoCloseable {
      void close();

      Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap();

      JoinTableInfo replaceFromJoinTableInfo();
   }
}
