/*
 * Turns the property paths of one ORM query into the pieces of its SQL: the table joins, the short
 * table aliases and the select list. Each field put into the context is resolved to an EntityItem,
 * and joins for entries, basedata, multi-language tables and extended table groups are registered
 * as needed. The field is then recorded under its object in the select map and/or the perform-join
 * map. The constructor seeds this state from the user's select fields; group-by, order-by, filters
 * and expressions add more through performJoin and putPerformJoinField. Contexts built with an
 * allCtx share its main EntityItem and inner-join registries.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.multi.GroupByInfo;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.JoinTableTypeEnum;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.sequence.DBType;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public final class QContext {
    /**
     * When true, addField2map does not mark an object as currently selected if it gets no field or
     * a field without a column. The value is observed from configuration, so it can change while
     * queries run.
     */
    private static boolean ignoreNoneSelectObject = true;
    static {
        ConfigurationUtil.observeBoolean("orm.ignoreNoneSelectObject", ignoreNoneSelectObject,
            ignoreNoneSelectObject0 -> ignoreNoneSelectObject = ignoreNoneSelectObject0);
    }

    /**
     * Gates only the filter-driven inner-join branch in addJoinLang and addJoinExtend; addJoin
     * consults the inner-join registries without this flag.
     */
    private static boolean ENABLE_INNERJOIN = true;
    static {
        ConfigurationUtil.observeBoolean("orm.opt.innerjoin.enable", ENABLE_INNERJOIN,
            enableInnerjoin -> ENABLE_INNERJOIN = enableInnerjoin);
    }

    /**
     * Handed to the lazy loader and to contexts made by tempOf, so they resolve types from the
     * same cache.
     */
    private final Map<String, IDataEntityType> entityTypeCache;

    /**
     * Aliases of tables already joined; each add* join method checks it first, so repeated
     * requests for the same table add one join only.
     */
    private final Set<String> joinAliasSet = new HashSet<String>(5);

    /**
     * Joins in the order they were appended; addJoin appends its own join only after any
     * parent-key field and extended-table join it triggers.
     */
    private final List<JoinTableInfo> joinTableList = new ArrayList<JoinTableInfo>(5);

    // 实体别名到简短别名(A、B、...、T0、T1...)的映射
    private final Map<String, String> simpleEntityAliasMap;

    /**
     * Object names that received a real field; objects added only as ancestors or without a column
     * are left out while ignoreNoneSelectObject is true.
     */
    private final Set<String> currentSelectObjectSet = new HashSet<String>();

    /**
     * Select fields grouped by object full name; every non-entry ancestor of a used object also
     * gets a list, possibly empty.
     */
    private final Map<String, List<PropertyField>> selectFieldMap = new HashMap<String, List<PropertyField>>();

    /**
     * Fields needed by filters, ordering, grouping and expressions, grouped by object;
     * putPerformJoinField searches it to reuse an already resolved field.
     */
    private final Map<String, List<PropertyField>> performJoinFieldMap = new HashMap<String, List<PropertyField>>();

    /**
     * Resolves object paths to EntityItems on demand; getEntityItem lower-cases the path before
     * every load.
     */
    final EntityItemLazyLoader entityItemLoader;

    /**
     * Path of the object this context queries; a field on this object needs no basedata join, and
     * its first segment is the root used by performJoin.
     */
    private final String objectFullName;

    /**
     * Shared with allCtx when one is given; addJoin compares parents to it by identity to decide
     * whether the parent key must be added.
     */
    private final EntityItem entityItem;
    private final ORMHint ormHint;

    private final Distinctable distinctable;

    // 是否静默处理所有过滤条件、排序条件、分组条件中不存在的属性
    private boolean silenceHandleAllFilterAndOrderAndGroupBy;

    /**
     * Kept as given, so it still holds the original user fields even when putField resolves one of
     * them to a different field.
     */
    private PropertyField[] userSelectFields;

    private boolean allAndQFilter;

    /**
     * Entities a filter asked to inner-join; shared with allCtx and read by addJoin together with
     * the map below.
     */
    private final Set<EntityItem> innerJoinFilterEntityItemSet;

    /**
     * Entity items keyed by object name, or by name plus "_L" or "_" plus table group for the
     * language and extended tables; an entry counts only when it equals the item being joined.
     */
    private final Map<String, EntityItem> innerJoinFilterEntityItemMap;

    private static final String BOS_ORMENGINE = "bos-ormengine";

    private static final Log logger = LogFactory.getLog(QContext.class);
    
	/**
	 * Consulted before simpleEntityAliasMap, so a replaced alias shares the short alias of its
	 * replacement; keys are looked up lower-cased.
	 */
	private Map<String, String> replaceEntityAliasMap;
	
	private boolean aggregate;
	
	
	private String[] funcs;
	

    //支持轻量聚合包含跨库的也聚合到sql中
	private boolean crossAggregateIntoSql;
	
	//是否是分组聚合，基于不同数据源聚合的结果要用的
	private boolean isAggregateByGroup;
	private boolean hasOrderField;

    /**
     * Registers the root object before anything else, so with an empty alias map it receives "A".
     * The silence flag is forced off while the user fields are put, making an unknown select
     * property throw; it is restored afterwards for later filter, order and group-by handling.
     */
    public QContext(IDataEntityType entityType, String objectFullName, PropertyField[] fields,
        Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, Distinctable distinctable,
        boolean silenceHandleAllFilterAndOrderAndGroupBy, Map<String, String> simpleEntityAliasMap,
        QContext allCtx) {
        this.entityTypeCache = entityTypeCache;
        this.objectFullName = objectFullName;
        this.ormHint = ormHint;
        this.distinctable = distinctable;
        this.simpleEntityAliasMap = simpleEntityAliasMap;
        this.getSimpleEntityAlias(objectFullName);
        // The loader must exist before any getEntityItem call below.
        this.entityItemLoader = new EntityItemLazyLoader(ormHint, allCtx, entityTypeCache);
        // Without allCtx this context owns its main item and inner-join registries; with one, both
        // registries are the same objects, so inner joins requested in either context apply to
        // both.
        if (allCtx == null) {
            this.entityItem = this.entityItemLoader.load(entityType, objectFullName);
            this.innerJoinFilterEntityItemSet = new HashSet<EntityItem>();
            this.innerJoinFilterEntityItemMap = new HashMap<String,EntityItem>();
        }
        else {
            this.entityItem = allCtx.entityItem;
            this.innerJoinFilterEntityItemSet = allCtx.innerJoinFilterEntityItemSet;
            this.innerJoinFilterEntityItemMap = allCtx.innerJoinFilterEntityItemMap;
        }
        
        // Seeds the select map with the root object and its ancestors before any field arrives.
        addField2map(objectFullName, null, selectFieldMap, true);
        this.silenceHandleAllFilterAndOrderAndGroupBy = false;
        this.userSelectFields = fields;
        int n = fields.length;
        for (int i = 0; i < n; i++) {
            PropertyField field = fields[i];
            putField(field, true, false);
        }
        this.silenceHandleAllFilterAndOrderAndGroupBy = silenceHandleAllFilterAndOrderAndGroupBy;
    }

    /**
     * Builds a standalone context with no select fields, a fresh alias map that restarts at "A",
     * and its own inner-join registries; the cache, hint, distinctable and silence flag are copied
     * from this context.
     */
    public QContext tempOf(IDataEntityType entityType, String objectFullName) {
        return new QContext(entityType, objectFullName, new PropertyField[0], this.entityTypeCache, this.ormHint,
            this.distinctable, this.silenceHandleAllFilterAndOrderAndGroupBy,
            new HashMap<String, String>(), null);
    }

    public boolean isInnerJoinEntityItem(EntityItem ei) {
        return innerJoinFilterEntityItemSet.contains(ei);
    }

    public void addInnerJoinEntityItem(EntityItem ei) {
        this.innerJoinFilterEntityItemSet.add(ei);
    }

    public void addInnerJoinEntityItem(String propertyName, EntityItem ei) {
        this.innerJoinFilterEntityItemMap.put(propertyName, ei);
    }

    /**
     * 确保实体已关联，并把其主键字段加入查询
     * 
     * @param ei
     */
    private void ensureJoined(EntityItem ei) {
        // Lower-cases with the English locale so the check is not affected by the default locale;
        // the queried object itself is never joined.
        String alias = ei.getFullObjectName().toLowerCase(Locale.ENGLISH);
        if (alias.equals(objectFullName)) {
            return;
        }
        if (false == joinAliasSet.contains(alias)) {
            // Chooses basedata or entry join by the entity type, then puts the object's primary
            // key (outside both field maps) so the key column of the join is resolved too.
            JoinTableTypeEnum joinTableType = ORMConfiguration.isBasedata(ei.entityType) ? JoinTableTypeEnum.basedata
                : JoinTableTypeEnum.entry;
            addJoin(ei, joinTableType, false, null);
            
			String pproperty = ei.getFullObjectName() + '.' + ei.entityType.getPrimaryKey().getName();
			// 添加该属性，保证同步选择了joinField字段
			this.putField(new PropertyField(pproperty), false, false);
            
        }
    }

    /**
     * Records a field under its object and walks up the dotted path so every ancestor has a list.
     * Stops at once when the path does not resolve or names an entry type, so entries never get
     * lists of their own here. A field whose object, property name and column all match an
     * existing one case-insensitively is a duplicate and is handled by the alias rule below.
     */
    private void addField2map(String fullObjectName, PropertyField field,
        Map<String, List<PropertyField>> map, boolean add2CurrentSelectObject) {
        if (add2CurrentSelectObject) {
            boolean ignore = false;
            if ((field == null || field.getField()==null) && ignoreNoneSelectObject) {
                ignore = true;
            }
            if (!ignore) {
                this.currentSelectObjectSet.add(fullObjectName);
            }
        }
        EntityItem ei = this.getEntityItem(fullObjectName);
        if (ei == null || ORMConfiguration.isEntryEntityType(ei.entityType)) {
            return;
        }
        List<PropertyField> list = map.get(fullObjectName);
        if (list == null) {
            list = new ArrayList<PropertyField>();
            map.put(fullObjectName, list);
        }
        if (field != null) {
            // 查找同名字段，收集其别名
            boolean exists = false;
            // Duplicate key: object name, property name and column joined by underscores, compared
            // ignoring case.
            String fieldName = field.getFullObjectName() + "_" + field.getName() + "_" + field.getField();
            Set<String> aliasSet = new HashSet<String>();
            for (PropertyField property : list) {
                String propertyField = property.getFullObjectName() + "_" + property.getName()+ "_" + property.getField();
                if (fieldName.equalsIgnoreCase(propertyField)){
                    exists = true;
                    aliasSet.add(property.getAlias());
                }
            }
            
            boolean add = true;
            
            /**
             * 已存在同名字段时：
             * 两者都没有别名，则给新字段生成别名“根对象_属性名”；
             * 两者都有别名且去掉根对象前缀后相同，则不再添加。
             */
            if (exists) {
            	// Example with root "bd_x": existing alias "bd_x.number" and new alias "number"
            	// both reduce to "number", so the new field is dropped; with no alias on either
            	// side the new field becomes "bd_x_number" and is added. If only one side has an
            	// alias the field is added unchanged.
            	String annotherAlias = field.getAlias();
            	String root = getMainFullObjectName(ei).toLowerCase();
            	for (String alias : aliasSet) {
            		if (StringUtils.isEmpty(alias) && StringUtils.isEmpty(annotherAlias)) {
            			field.setAlias(root + "_" + field.getName());
            			break;
            		} else if (!StringUtils.isEmpty(alias) && !StringUtils.isEmpty(annotherAlias)) {
                        String annotherLow = annotherAlias.toLowerCase();
                        // Removes as many leading characters as the length of root plus the dot,
                        // wherever the prefix was found.
                        if (annotherLow.indexOf(root + ".") != -1) {
                            annotherLow = annotherLow.substring((root + ".").length());
                        }
                        String aliasLow = alias.toLowerCase();
                        if (aliasLow.indexOf(root + ".") != -1) {
                            aliasLow = aliasLow.substring((root + ".").length());
                        }
                        if (annotherLow.equalsIgnoreCase(aliasLow)) {
                            add = false;
                            break;
                        }
            		}
				}
            }
            
            if (add) {
                list.add(field);
            }
        }
        // Recurses to the parent path with no field and without marking it selected, e.g. "a.b.c"
        // then "a.b" then "a".
        int dot = fullObjectName.lastIndexOf('.');
        if (dot != -1) {
            this.addField2map(fullObjectName.substring(0, dot), null, map, false);
        }
    }

    /**
     * Follows parentEntityItem links to the topmost item and returns its full name.
     */
    private String getMainFullObjectName(EntityItem ei) {
		EntityItem parentEntityItem = ei.getParentEntityItem();
		if (parentEntityItem != null) {
			return getMainFullObjectName(parentEntityItem);
		}
		return ei.getFullObjectName();
	}

	/**
	 * Puts a field coming from a join filter. When the field's path resolves only after dropping
	 * its first segment and the item has no join property yet, one is built from the filter. The
	 * parent is the path before the last dot of joinFilterProperty (or the queried object) and its
	 * property the part after. The child property is the filter value minus the object name and
	 * dot; e.g. object "bd_x" and value "bd_x.id" give "id". An INNER hint then registers the item
	 * for inner joining.
	 */
	private PropertyField putJoinField(PropertyField field, boolean add2SelectObjectMap,
        boolean add2PerformJoinFieldList, QFilter joinFilter, String joinFilterProperty) {
        if (joinFilter != null) {
            String fullObjectName = field.getFullObjectName().toLowerCase();
            EntityItem ei = this.getEntityItem(fullObjectName);
            if (ei == null) {
                // 实体不存在时，去掉第一个点号前的前缀再查找
                fullObjectName=fullObjectName.substring(fullObjectName.indexOf('.')+1);
                ei = this.getEntityItem(fullObjectName);
                if (ei != null) {
                    field.setFullObjectName(fullObjectName);
                    if (ei.joinProperty == null) {
                        int dot = joinFilterProperty.lastIndexOf('.');
                        EntityItem parentEntityItem;
                        String property;
                        if (dot != -1) {
                            parentEntityItem = this.getEntityItem(joinFilterProperty.substring(0, dot));
                            if (parentEntityItem == null) {
								// Thrown when the parent part of joinFilterProperty does not
								// resolve to an entity.
								throw new IllegalArgumentException(BosRes.get(BOS_ORMENGINE, "QContext_0",
										"父实体不存在, name={0}, joinFilterProperty={1}, fullObjectName={2}.",
										new Object[] { joinFilterProperty.substring(0, dot), joinFilterProperty,
												fullObjectName }));
                            }
                            property = joinFilterProperty.substring(dot + 1);
                        }
                        else {
                            parentEntityItem = this.getEntityItem(this.objectFullName);
							if (parentEntityItem == null) {
								throw new IllegalArgumentException(BosRes.get(BOS_ORMENGINE, "QContext_1",
										"父实体不存在, name={0}, fullObjectName={1}.",
										new Object[] { this.objectFullName, fullObjectName }));
							}
                            property = joinFilterProperty;
                        }
                        String eiJoinPropertyName=joinFilter.getValue().toString().substring(fullObjectName.length() + 1);
                        ei.joinProperty = new EntityItemJoinProperty(parentEntityItem,
                                parentEntityItem.getPropertyItem(property).getPropertyType(),
                                ei.getPropertyItem(eiJoinPropertyName).getPropertyType());
                    }
                }
            }
            // Runs for any join filter, also when the first lookup already succeeded.
            if(joinFilter.getJoinHint() == ORMHint.JoinHint.INNER){
                 this.innerJoinFilterEntityItemSet.add(ei);
                 this.innerJoinFilterEntityItemMap.put(fullObjectName.toLowerCase(), ei);
            }
        }
        // Passes the filter's join hint on so basedata joins made for this field use it.
        return this.putField(field, add2SelectObjectMap, add2PerformJoinFieldList, joinFilter == null ? null :joinFilter.getJoinHint());
    }

    private PropertyField putField(PropertyField field, boolean add2SelectObjectMap,
        boolean add2PerformJoinFieldList) {
        return this.putField(field, add2SelectObjectMap, add2PerformJoinFieldList, null);
    }

    /**
     * Resolves a field and registers every join it needs. On an unknown path it logs and returns
     * null in silent mode, otherwise throws. An entry collection property is replaced by a field
     * for the entry's primary key and that field is returned. Multi-language and table-group
     * properties add their extra joins, and basedata or multi-basedata objects get a basedata
     * join. Expression fields skip resolution and have their inner property paths resolved by
     * performJoin instead.
     */
    private PropertyField putField(PropertyField field, boolean add2SelectObjectMap,
        boolean add2PerformJoinFieldList, ORMHint.JoinHint filterJoinHint) {
        String fullObjectName = field.getFullObjectName().toLowerCase(Locale.ENGLISH);
        boolean isExpress = field.isExpress();
        // 实体不存在时，去掉第一个点号前的前缀再查找
        EntityItem ei = this.getEntityItem(fullObjectName);
        // If the path has no dot, indexOf gives -1 and the name stays as it was.
        if (ei == null) {
            fullObjectName = fullObjectName.substring(fullObjectName.indexOf('.') + 1);
            field.setFullObjectName(fullObjectName);
            ei = this.getEntityItem(fullObjectName);
        }
        // Expressions may reference no entity, so only plain fields must resolve.
        if (ei == null && isExpress == false) {
            // 添加别名异常信息，便于进行异常分析
            if (silenceHandleAllFilterAndOrderAndGroupBy) {
                MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();
                logger.error("PropertyNotExistsError:the entity " + objectFullName + " has no property '" + field.getAlias() + "'.");
                // 静默处理，不抛出异常
                return null;
            }
            throw new RuntimeException(BosRes.get(BOS_ORMENGINE, "QContext_2",
						"在对象{0}中找不到子对象{1},子对象在元数据中未定义,或两者非父子关系(过滤条件不正确:{2}的属性{3}与{4}的属性之间不允许有or关系).",
						new Object[] { this.objectFullName, fullObjectName, fullObjectName, field.getName(),
								this.objectFullName }));
        }
        if (ei != null) {
            // A field on any object other than the queried one is assumed to sit on referenced
            // basedata until a later case clears this.
            boolean maybeJoinBD = !fullObjectName.equals(objectFullName);
            // Each pass assigns ei to joinEI before addJoin, so the join requested is ei's
            // (repeats are dropped by joinAliasSet). The path is cut one segment per pass until
            // the parent is not an entry. E.g. "a.e1.e2" with two entries ends as "a", so the
            // field is later recorded under "a".
            if (ORMConfiguration.isEntryEntityType(ei.entityType)) {
                maybeJoinBD = false;
                EntityItem joinEI;
                do {
                    joinEI = ei;
                    this.addJoin(joinEI, JoinTableTypeEnum.entry, false, null);
                    int dot = fullObjectName.lastIndexOf('.');
                    if (dot == -1) {
                        break;
                    }
                    fullObjectName = fullObjectName.substring(0, dot);
                    joinEI = this.getEntityItem(fullObjectName);
                }
                while (joinEI != null && ORMConfiguration.isEntryEntityType(joinEI.entityType));
            }
            if (!isExpress) {
                // A non-null result means the property was an entry collection; the replacement is
                // put instead, and into the perform-join map as well.
                PropertyField newPut = this.putPropertyItem(field, ei.getPropertyItem(field.getName()));
                if (newPut != null) {
                    return this.putField(newPut, add2SelectObjectMap, true);
                }
                IDataEntityProperty propertyType = field.getPeropertyType();
                field.setMultiLangProperty(ORMConfiguration.isMultiLangPropertyType(propertyType));
                // Multi-language values live in the "_L" table, so the owning object must be
                // joined first and the field reads from the language alias.
                if (field.isMultiLangProperty()) {
                    maybeJoinBD = false;
                    this.ensureJoined(ei);
                    String parentAlias = ei.getFullObjectName();
                    String langAlias = parentAlias + "_L";
                    field.setEntityAlias(langAlias);
                    // In single-language mode a GL field reads from the parent table itself and no
                    // language join is added. It also leaves the perform-join map when ei has no
                    // non-entry ancestor.
                    if(ORMConfiguration.useSingleLang() && field.isGLField()){
                    	if (add2PerformJoinFieldList) {
                    		EntityItem parentItem=ei.parentItem;
                    		while (null!=parentItem&&ORMConfiguration.isEntryEntityType(parentItem.entityType)) {
								parentItem=parentItem.parentItem;
							}
                    		if (null==parentItem) {
								add2PerformJoinFieldList=false;
							}
						}
                    	field.setEntityAlias(parentAlias);
                    }else{
                    	this.addJoinLang(ei, parentAlias, langAlias);
                    }
                }
                else {
                    String tableGroup = propertyType.getTableGroup();
                    // A property in a table group is stored in an extended table aliased object
                    // name plus "_" plus group.
                    if (tableGroup != null && tableGroup.length() > 0) {
                        maybeJoinBD = false;
                        this.ensureJoined(ei);
                        String groupAlias = ei.getFullObjectName() + '_' + tableGroup;
                        field.setEntityAlias(groupAlias);
                        boolean isEntry = ORMConfiguration.isEntryEntityType(propertyType.getParent());
                        this.addJoinExtend(fullObjectName, ei, propertyType, tableGroup, groupAlias, isEntry);
                    }
                }
                if (maybeJoinBD) {
                    this.addJoin(ei, JoinTableTypeEnum.basedata, ORMConfiguration.isMulBasedata(ei.entityType), filterJoinHint);
                }
                else if (ORMConfiguration.isMulBasedataProp(propertyType) && field.isInnerField()) {
                    String mulFullObjectName;
                    if (ORMConfiguration.isEntryEntityType(propertyType.getParent())) {
                        IDataEntityType entryParentDT = propertyType.getParent().getParent();
                        if (entryParentDT != null && ORMConfiguration.isEntryEntityType(entryParentDT)) {
                            mulFullObjectName = fullObjectName + '.' + entryParentDT.getName() + '.'
                                    + propertyType.getParent().getName() + '.' + propertyType.getName();
                        }
                        else {
                            mulFullObjectName = fullObjectName + '.' + propertyType.getParent().getName() + '.'
                                    + propertyType.getName();
                        }
                    }
                    else {
                        mulFullObjectName = fullObjectName + '.' + propertyType.getName();
                    }
                    EntityItem mulEI = this.getEntityItem(mulFullObjectName);
                    this.addJoin(mulEI, JoinTableTypeEnum.basedata, true, filterJoinHint);
                    EntityItemProperty pi=mulEI.getPropertyItem(mulEI.entityType.getPrimaryKey().getName());
                    this.putPropertyItem(field, pi);
                    
                    //把主数据的主键字段放到select list当中去
                   
                    String fieldName = mulEI.entityType.getPrimaryKey().getAlias();
                    ((DynamicProperty)propertyType).setAlias(fieldName);
                    
                    
                    PropertyField mainPKField = new PropertyField(mulFullObjectName+ '.' + mulEI.entityType.getPrimaryKey().getName());
                    // Puts the sub-object's primary key into the select list so its rows can be
                    // matched back.
                    this.putField(mainPKField, true, false);
                    
                }
            }
            if (add2SelectObjectMap) {
                this.addField2map(fullObjectName, field, this.selectFieldMap, true);
            }
            // Perform-join fields also make sure their object appears in the select map, without
            // adding the field there.
            if (add2PerformJoinFieldList) {
                this.addField2map(fullObjectName, field, this.performJoinFieldMap, true);
                this.addField2map(fullObjectName, null, selectFieldMap, true);
            }
        }
        if (field.isExpress()) {
            this.performJoin(field.getPropertySegExpress());
        }
        return field;
    }

    /**
     * Adds at most one join to the language table, keyed by the lower-cased language alias. Inner
     * join is used when the table is configured for it or a filter registered this item under its
     * "_L" name; otherwise the hint for the path without root decides. Both sides join on the
     * primary key column, and the extra condition restricts rows to the hint's language through
     * the short alias.
     */
    private void addJoinLang(EntityItem ei, String parentAlias, String langAlias) {
        if (joinAliasSet.contains(langAlias.toLowerCase())) {
            return;
        }
        this.joinAliasSet.add(langAlias.toLowerCase());
        JoinTableInfo join = new JoinTableInfo(ei, JoinTableTypeEnum.multi_lang);
        join.setTable(ei.entityType.getAlias() + "_L");
        EntityItem entityItem = this.innerJoinFilterEntityItemMap.get(ei.getFullObjectName() + "_L");
        if(ORMHint.isInnerJoinConfigured(join.getTable())){
            join.setJoin(ORMHint.JoinHint.INNER);
        }else if (ENABLE_INNERJOIN && entityItem!=null && entityItem.equals(ei)){
            join.setJoin(ORMHint.JoinHint.INNER);
        }else{
            join.setJoin(ormHint.joinHint(ORMUtil.getFullObjNameWithoutRoot(parentAlias)));
        }
        join.setTableAlias(langAlias);
        String joinField = ei.entityType.getPrimaryKey().getAlias();
        join.setField(joinField);
        join.setJoinField(joinField);
        join.setJoinTableAlias(parentAlias);
        join.setAndExpress(this.getSimpleEntityAlias(langAlias) + '.' + "FLocaleId" + "='"
                + this.ormHint.getLang() + '\'');
        this.joinTableList.add(join);
    }

    /**
     * Adds at most one join to an extended table named by table alias plus "_" plus group. For an
     * entry the entry's table alias and primary key are used and it joins to the entry object;
     * otherwise the entity's, joining to fullObjectName. Inner-join choice follows the same order
     * as addJoinLang.
     */
    private void addJoinExtend(String fullObjectName, EntityItem ei, IDataEntityProperty propertyType,
            String tableGroup, String groupAlias, boolean isEntry) {
        if (joinAliasSet.contains(groupAlias.toLowerCase())) {
            return;
        }
        this.joinAliasSet.add(groupAlias.toLowerCase());
        JoinTableInfo join = new JoinTableInfo(ei, JoinTableTypeEnum.extend);
        String tableName = (isEntry ? propertyType.getParent().getAlias() : ei.entityType.getAlias()) + '_'
                + tableGroup;
        join.setTable(tableName);
        EntityItem entityItem = this.innerJoinFilterEntityItemMap.get(ei.getFullObjectName() + "_" + tableGroup);
        if (ORMHint.isInnerJoinConfigured(join.getTable())) {
            join.setJoin(ORMHint.JoinHint.INNER);
        }else if (ENABLE_INNERJOIN && entityItem!=null && entityItem.equals(ei)){
            join.setJoin(ORMHint.JoinHint.INNER);
        } else {
            join.setJoin(ormHint.joinHint(ORMUtil.getFullObjNameWithoutRoot(fullObjectName)));
        }
        join.setTableAlias(groupAlias);
        String joinField;
        String joinTableAlias;
        if (isEntry) {
            joinField = propertyType.getParent().getPrimaryKey().getAlias();
            joinTableAlias = ei.getFullObjectName();
        }
        else {
            joinField = ei.entityType.getPrimaryKey().getAlias();
            joinTableAlias = fullObjectName;
        }
        join.setField(joinField);
        join.setJoinField(joinField);
        join.setJoinTableAlias(joinTableAlias);
        this.joinTableList.add(join);
    }

    /**
     * Adds one join for an item that has a join property; the root item has none and is skipped,
     * and an alias already joined is skipped. Entries join on the foreign-key column when a parent
     * item exists; multi-basedata joins use the same column on both sides. The parent alias gets
     * "_L" when the joining property belongs to a multi-language type. The join is appended last,
     * after any parent key field and extended-table join it causes.
     */
    private void addJoin(EntityItem joinEntityItem, final JoinTableTypeEnum joinTableType, boolean baseDataAndMul, ORMHint.JoinHint filterJoinHint) {
        if (joinEntityItem.joinProperty == null) {
            return;
        }
        String joinAlias = joinEntityItem.getFullObjectName();
        if (this.joinAliasSet.contains(joinAlias)) {
            return;
        }
        this.joinAliasSet.add(joinAlias);
        JoinTableInfo join = new JoinTableInfo(joinEntityItem, joinTableType);
        join.setTable(joinEntityItem.entityType.getAlias());
        EntityItem innerJoinentityItem = this.innerJoinFilterEntityItemMap.get(joinEntityItem.getFullObjectName());
        
        // 过滤条件要求内连接的实体使用内连接
        if (this.innerJoinFilterEntityItemSet.contains(joinEntityItem) && innerJoinentityItem!=null && innerJoinentityItem.equals(joinEntityItem)){
            join.setJoin(ORMHint.JoinHint.INNER);
        }else if(ORMHint.isInnerJoinConfigured(join.getTable())){
            join.setJoin(ORMHint.JoinHint.INNER);
        }else{
            join.setJoin(ormHint.joinHint(ORMUtil.getFullObjNameWithoutRoot(joinAlias)));
        }

        join.setTableAlias(joinAlias);
        if (joinTableType == JoinTableTypeEnum.entry) {
            if(joinEntityItem.parentItem!=null){
                join.setField(joinEntityItem.getFkFieldName());
            }
            else {
                join.setField(joinEntityItem.joinProperty.getSubJoinPropertyType().getAlias());
            }
        }
        else {
            if (!baseDataAndMul) {
                baseDataAndMul = ORMConfiguration.isMulBasedataProp(joinEntityItem.joinProperty.getParentJoinPropertyType());
            }
            if (baseDataAndMul) {
                if (joinEntityItem.parentItem != null) {
                    join.setField(joinEntityItem.parentItem.entityType.getPrimaryKey().getAlias()); // for
                                                                                                    // join
                                                                                                    // multi-basedata
                }
                else {
                    join.setField(joinEntityItem.joinProperty.getSubJoinPropertyType().getAlias()); // for
                                                                                                    // query
                                                                                                    // multi-basedata
                }
            }
            else {
                join.setField(joinEntityItem.joinProperty.getSubJoinPropertyType().getAlias());
            }
        }
        String joinField = joinEntityItem.joinProperty.getParentJoinPropertyType().getAlias();
        // An empty parent column alias falls back to the parent item's primary key column.
        if (joinField == null || joinField.length() == 0) {
            joinField = joinEntityItem.parentItem.entityType.getPrimaryKey().getAlias();
        }
        EntityItem parentEI = joinEntityItem.joinProperty.getParentEntityItem();
        String parentAlias = parentEI.getFullObjectName();
        IDataEntityType joinPropertyDT = joinEntityItem.joinProperty.getParentJoinPropertyType().getParent();
        if (ORMConfiguration.isMultiLangDataEntityType(joinPropertyDT)) {
            // 关联属性所在实体为多语言实体时，关联表别名后增加_L
            parentAlias += "_L";
        }
        join.setJoinTableAlias(parentAlias);
        if (baseDataAndMul) {
            join.setJoinField(join.getField()); // for multi-basedata
        }
        else {
            join.setJoinField(joinField);
        }
        
        
        /**
         * 子实体的数据连接到父实体的时候，如果父实体没有参与select的话，select是没有主键的。
         */
        if (parentEI != this.entityItem && !this.joinAliasSet.contains(parentAlias)) {
            String pproperty = parentEI.getFullObjectName() + "." + parentEI.entityType.getPrimaryKey().getName();
            // 添加该属性，保证同步选择了joinField字段
            this.putField(new PropertyField(pproperty), false, false);
        }
        String tableGroup = joinEntityItem.joinProperty.getParentJoinPropertyType().getTableGroup();
        // When the parent's join property is stored in a table group, the join is redirected to
        // that extended table. E.g. entry "a.e" with group "g" gives "a." plus the entry type name
        // plus "_g", and object "a.b" gives "a.b_g".
        if (tableGroup != null && tableGroup.length() > 0) {
            boolean isEntry = ORMConfiguration.isEntryEntityType(parentEI.entityType);
            String fullObjectName;
            String groupAlias;
            if (isEntry) {
                fullObjectName = parentAlias.substring(0, parentAlias.lastIndexOf('.'));
                groupAlias = fullObjectName + '.' + parentEI.entityType.getName() + '_' + tableGroup;
            }
            else {
                fullObjectName = parentAlias;
                groupAlias = parentAlias + '_' + tableGroup;
            }
            join.setJoinTableAlias(groupAlias);
            this.addJoinExtend(fullObjectName, parentEI, joinEntityItem.joinProperty.getParentJoinPropertyType(),
                    tableGroup, groupAlias, isEntry);
        }
        this.joinTableList.add(join);
    }

    /**
     * For an entry collection property, e.g. "entries" on object "a", builds a field on path
     * "a.entries" for the entry's primary key. It keeps the original alias and binds both fields
     * to that key. For any other property it binds the field in place and returns null. A
     * multi-basedata property uses its parent's primary key column.
     */
    private PropertyField putPropertyItem(PropertyField field, EntityItemProperty pi) {
        if (ORMConfiguration.isEntryProPropertyType(pi.getPropertyType())) {
            IDataEntityType itemType = ((ICollectionProperty) pi.getPropertyType()).getItemType();
            PropertyField ret = new PropertyField(pi.getEntityItem().getFullObjectName() + '.' + field.getName(),
                    itemType.getPrimaryKey().getName(), field.getAlias());
            EntityItem ei = pi.getEntityItem().toEntityItemMap().get(ret.getFullObjectName());
            pi = ei.getPropertyItem(ei.entityType.getPrimaryKey().getName());
            ret.setEntityAlias(pi.getEntityItem().getFullObjectName());
            ret.setEntityType(pi.getEntityItem().entityType);
            ret.setPeropertyType(pi.getPropertyType());
            ret.setField(pi.getPropertyType().getAlias());
            field.setEntityAlias(pi.getEntityItem().getFullObjectName());
            field.setEntityType(pi.getEntityItem().entityType);
            field.setPeropertyType(pi.getPropertyType());
            field.setField(pi.getPropertyType().getAlias());
            return ret;
        }
        field.setEntityAlias(pi.getEntityItem().getFullObjectName());
        field.setEntityType(pi.getEntityItem().entityType);
        field.setPeropertyType(pi.getPropertyType());
        if (ORMConfiguration.isMulBasedataProp(pi.getPropertyType())) {
            field.setField(pi.getPropertyType().getParent().getPrimaryKey().getAlias());
        }
        else {
            field.setField(pi.getPropertyType().getAlias());
        }
        field.setPropertyItem(pi);
        return null;
    }

    /**
     * May return null when silent handling is on and the property does not exist.
     */
    public PropertyField addSelectField(PropertyField field) {
        return this.putField(field, true, false);
    }

    /**
     * The live list; later puts made by group-by, order-by or filters keep appending to it.
     */
    public List<JoinTableInfo> getJoinTableList() {
        return this.joinTableList;
    }

    /**
     * 拼接group by子句，去掉末尾的逗号
     * @param groupBys
     * @return
     */
    public String getGroupBy(GroupByInfo... groupBys) {
        StringBuilder sb = new StringBuilder();
        for (GroupByInfo groupBy : groupBys) {
            performJoin(groupBy.getPropertySegExpress());
            sb.append(groupBy.toGroupByString(this));
            sb.append(',');
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Same flow as getGroupBy, with order-by strings.
     */
    public String getOrderBy(OrderByInfo... orderBys) {
        StringBuilder sb = new StringBuilder();
        for (OrderByInfo orderBy : orderBys) {
            performJoin(orderBy.getPropertySegExpress());
            sb.append(orderBy.toOrderByString(this));
            sb.append(',');
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    public String getSelects(String defaultEntityAlias, PropertyField... selectFields) {
        return this.getSelects0(defaultEntityAlias, false, selectFields);
    }

    public String getSelects(String defaultEntityAlias, boolean distinct,
        PropertyField... selectFields) {
        return getSelects0(defaultEntityAlias, distinct, selectFields);
    }

    /**
     * Prefixes each referenced property with the root segment, resolves it into the perform-join
     * map and stores the result (null when silently ignored) in the expression's field map.
     */
    private void performJoin(PropertySegExpress pse) {
        List<String> pns = pse.getFullPropertyNames();
        if (pns.size() > 0) {
            String rootObjName = this.getRootObjName();
            for (String propertyName : pns) {
                String fullPropertyName = rootObjName + '.' + propertyName;
                PropertyField pf = this.putField(new PropertyField(fullPropertyName), false, true);
                pse.putFieldMap(fullPropertyName, pf);
            }
            
        }
    }

    /**
     * 取QContext下第一个实体
     * 
     * @return
     */
    private String getRootObjName() {
        String rootObjName;
        int dot = this.objectFullName.indexOf('.');
        if (dot == -1) {
            rootObjName = this.objectFullName;
        }
        else {
            rootObjName = this.objectFullName.substring(0, dot);
        }
        return rootObjName;
    }

    /**
     * Returns the short alias of an entity alias, creating one on first use. New aliases follow
     * the map size: sizes 0 to 25 give "A" to "Z", size 26 gives "T0", 27 gives "T1". Because the
     * map may be shared, aliases made through other contexts count too.
     */
    public String getSimpleEntityAlias(String entityAlias) {
    	// 先按替换映射转换别名
    	if (replaceEntityAliasMap!=null&&!replaceEntityAliasMap.isEmpty()) {
    		String replaceAlias = replaceEntityAliasMap.get(entityAlias.toLowerCase());
    		if (replaceAlias!=null) {
    			entityAlias=replaceAlias;
			}
		}
        String simpleAlias = this.simpleEntityAliasMap.get(entityAlias.toLowerCase());
        if (simpleAlias == null) {
            char ch = (char) ('A' + this.simpleEntityAliasMap.size());
            if (ch <= 'Z') {
                simpleAlias = String.valueOf(ch);
            }
            else {
                simpleAlias = "T" + String.valueOf((this.simpleEntityAliasMap.size() - 26));
            }
            this.simpleEntityAliasMap.put(entityAlias.toLowerCase(), simpleAlias);
        }
        return simpleAlias;
    }
    

    public Map<String, String> getSimpleEntityAliasMap() {
        return this.simpleEntityAliasMap;
    }

    public void setReplaceEntityAliasMap(Map<String, String> langReplaceMainAliasMap) {
        this.replaceEntityAliasMap=langReplaceMainAliasMap;
    }

    public Map<String, List<PropertyField>> getSelectObjectMap() {
        return selectFieldMap;
    }

    public Set<String> getCurrentSelectObjectSet() {
        return this.currentSelectObjectSet;
    }

    public EntityItem getMainEntityItem() {
        return entityItem;
    }

    /**
     * @param fullObjectName
     * @return null if failure
     */
    public EntityItem getEntityItem(String fullObjectName) {
        return entityItemLoader.load(fullObjectName.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Returns an already recorded equal field for the same lower-cased object instead of adding
     * another; otherwise resolves it through putJoinField into the perform-join map only. Returns
     * null for a null field or a field without full name.
     */
    public PropertyField putPerformJoinField(PropertyField field, QFilter joinFilter, String joinFilterProperty) {
        if (field != null && field.getFullName() != null) {
            List<PropertyField> list = this.performJoinFieldMap
                    .get(field.getFullObjectName().toLowerCase());
            if (list != null) {
                for (PropertyField pf : list) {
                    if (pf.isSameWith(field)) {
                        return pf;
                    }
                }
            }
            return this.putJoinField(field, false, true, joinFilter, joinFilterProperty);
        }
        return null;
    }

    public PropertyField putPerformJoinField(PropertyField field) {
       return this.putPerformJoinField(field, null, null);
    }
    
    /**
     * Keys are the object names as stored by putField, which are lower-cased, so the argument must
     * be lower case to match.
     */
    public List<PropertyField> getPerformJoinFieldList(String fullObjectName) {
        return this.performJoinFieldMap.get(fullObjectName);
    }

    public ORMHint getORMHint() {
        return ormHint;
    }

    public Distinctable getDistinctable() {
        return distinctable;
    }

    public Map<String, IDataEntityType> getEntityTypeCache() {
        return entityTypeCache;
    }

    public PropertyField[] getUserSelectFields() {
        return this.userSelectFields;
    }

    public void setUserSelectFields(PropertyField[] userSelectFields) {
        this.userSelectFields = userSelectFields;
    }

    public boolean isAllAndQFilter() {
        return allAndQFilter;
    }

    public void setAllAndQFilter(boolean allAndQFilter) {
        this.allAndQFilter = allAndQFilter;
    }

    public boolean isAggregate() {
        return aggregate;
    }

    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }

    public String[] getFuncs() {
        return funcs;
    }

    public void setFuncs(String[] funcs) {
        this.funcs = funcs;
    }
    
    public boolean isCrossAggregateIntoSql() {
        return crossAggregateIntoSql;
    }

    public void setCrossAggregateIntoSql(boolean crossAggregateIntoSql) {
        this.crossAggregateIntoSql = crossAggregateIntoSql;
    }
    public boolean isAggregateByGroup() {
        return isAggregateByGroup;
    }

    public void setAggregateByGroup(boolean aggregateByGroup) {
        isAggregateByGroup = aggregateByGroup;
    }

    /**
     * 判断是否是大文本属性对应的*_tag字段（实体中同名去掉_tag的属性为LargeTextProp）
     * @param propertyField
     * @return
     */
    private boolean isLargeText(PropertyField propertyField) {
        if (propertyField.getEntityType() != null) {
            IDataEntityType entityType = propertyField.getEntityType();
            IDataEntityProperty peropertyType = propertyField.getPeropertyType();
            String name = peropertyType.getName();
            if (name.toLowerCase(Locale.ENGLISH).endsWith("_tag")) {
                int tag = name.lastIndexOf("_tag");
                String realName = name.substring(0, tag);
                IDataEntityProperty property = entityType.getProperties().get(realName);
                if (property != null) {
                    if ("kd.bos.entity.property.LargeTextProp".equalsIgnoreCase(property.getClass().getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Builds the comma-separated select list. Fields without an entity alias get the default one.
     * The database type is taken from the first field that yields one. A field whose select text
     * repeats an earlier one is rendered again with the variant that takes an extra true argument.
     * An empty list gives "1 INNER__NONE" so the clause always has a column.
     */
    private String getSelects0(String defaultEntityAlias, boolean distinct,
        PropertyField... selectFields) {
        StringBuilder sql = new StringBuilder(256);
        Set<String> aliasSet = new HashSet<String>(4);
        DBType dbType = null;
        for (PropertyField propertyField : selectFields) {
            if (!propertyField.isExpress() && propertyField.getEntityAlias().length() == 0) {
                propertyField.setEntityAlias(defaultEntityAlias);
            }
            // Oracle下大文本字段不能distinct，需转换为to_char
            if (dbType == null){
                dbType = getDBType(propertyField);
            }
            String alias;
            // to_char is applied only for DISTINCT queries on Oracle and only to large text tag
            // fields.
            boolean addToChar = distinct && (dbType != null && ((dbType == DBType.Oracle))) && isLargeText(propertyField);
            if(addToChar){
                // 对大文本字段，转换为to_char字段
                String name = propertyField.toSelectField(false, this);
                alias = "to_char(" + name + ")" + propertyField.genShortAlias(name,false);
            }else {
                alias = propertyField.toSelectField(true, this);
            }
            if (aliasSet.add(alias)) {
                sql.append(alias);
            }
            else {
            	if(addToChar){
                    String name = propertyField.toSelectField(false, this);
                    alias = "to_char(" + name + ")" + propertyField.genShortAlias(name,true);
                }else {
                    alias = propertyField.toSelectField(true, true, this);
                }
            	sql.append(alias);
            }
            sql.append(", ");
        }
        if (sql.length() == 0) {
            sql.append("1 INNER__NONE");
        }
        else {
            // Drops the trailing ", " after the last field.
            sql.setLength(sql.length() - 2);
        }
        return sql.toString();
    }
    
	public void setHasOrderField(boolean hasOrderField) {
		this.hasOrderField = hasOrderField;
	}
    
    public boolean isHasOrderField() {
		return hasOrderField;
	}

    /**
     * Returns null when the field has no entity type or the route key is blank; otherwise looks
     * the type up by route key.
     */
    private DBType getDBType(PropertyField propertyField){
        IDataEntityType entityType = propertyField.getEntityType();
        if(entityType == null){
            return null;
        }
        String dbRouteKey = entityType.getDBRouteKey();
        if(dbRouteKey == null || dbRouteKey.trim().length() == 0){
            return null;
        }
        return ORMUtil.getDBType(dbRouteKey);
    }

}
