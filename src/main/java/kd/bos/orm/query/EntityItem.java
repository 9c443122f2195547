/*
 * Builds a tree of query entity items from entity metadata. Each item records an alias path, its
 * type, the properties a query may name, and child items for entries and, up to a depth limit, for
 * referenced base data. A locale collection becomes a separate locale item that is searched after
 * the item's own properties. Property lookup can fall back to reloading the full base-data type,
 * then to a null placeholder or a multi-select property, and otherwise throws. toEntityItemMap
 * flattens the tree by alias for the loaders.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;

public class EntityItem {

  /**
   * Dot-separated alias path from the root, for example root.group for a reference child; the root
   * alias is lowercased by the public from.
   */
  private String fullObjectName;

  public IDataEntityType entityType;
  /**
   * False for children built from a reference or an entry; getPropertyItem may then reload the
   * full type once and set it to true.
   */
  private boolean withFullProperties = false;

  /**
   * Keyed by lowercased property name.
   */
  private Map<String, EntityItemProperty> propertyMap;

  /**
   * Item for the locale collection; it is kept out of subItems, so it is never flattened into the
   * alias map and is only searched by getPropertyItem.
   */
  private EntityItem locale;

  EntityItem parentItem;

  public EntityItemJoinProperty joinProperty;

  List<EntityItem> subItems;

  private Map<String, IDataEntityType> entityTypeCache;
  
  private ORMHint hint;
  private EntityItem() {}

  /**
   * Root entry point: no parent and no join, full properties, depth 1, and the alias lowercased.
   */
  static EntityItem from(
      IDataEntityType entityType,
      String objectName,
      int maxLevel,
      Map<String, IDataEntityType> entityTypeCache,
      ORMHint hint) {
    return from(null, null, entityType, true, objectName.toLowerCase(), 1, maxLevel, entityTypeCache, hint);
  }

  /**
   * Links the new item into parentItem.subItems before recursing, so children are appended in
   * property order. curLevel counts base-data reference hops only; entry children keep the same
   * level.
   */
  static EntityItem from(
      EntityItem parentItem,
      EntityItemJoinProperty joinProperty,
      IDataEntityType entityType,
      boolean withFullProperties,
      String fullObjectName,
      int curLevel,
      int maxLevel,
      Map<String, IDataEntityType> entityTypeCache,
      ORMHint hint) {

    EntityItem item = new EntityItem();

    item.fullObjectName = fullObjectName;
    item.entityType = entityType;
    item.withFullProperties = withFullProperties;

    item.parentItem = parentItem;
    item.joinProperty = joinProperty;

    item.propertyMap = new HashMap<>(16);
    item.subItems = new ArrayList<>();
    item.entityTypeCache = entityTypeCache;
    item.hint = hint;
    if (parentItem != null) {
      parentItem.subItems.add(item);
    }

    Map<String, EntityItemProperty> map = new HashMap<>();

    DataEntityPropertyCollection ps = entityType.getProperties();
    int n = ps.size();
    for (int i = 0; i < n; ++i) {
      IDataEntityProperty p = ps.get(i);
      String fullname;
      if (fullObjectName.length() > 0) {
        fullname =
              new StringBuilder(fullObjectName.length() + 10)
                  .append(fullObjectName)
                  .append('.')
                  .append(p.getName())
                  .toString();
      } else {
        fullname = p.getName();
      }
      EntityItemProperty pi = new EntityItemProperty(item, p, entityTypeCache);
      if (p instanceof ICollectionProperty) {
        
          map.put(fullname, pi);

        ICollectionProperty cp = (ICollectionProperty) p;
        EntityItemJoinProperty joinP =
            new EntityItemJoinProperty(item, p, entityTypeCache);

        // The locale child reuses this item's alias and is pulled back out of subItems, because
        // the recursive call added it there.
        if (p instanceof DynamicLocaleProperty) {
          String entryAliasName = fullObjectName; // 多语子项沿用当前实体的对象名

          EntityItem locale =
              from(item, joinP, cp.getItemType(), false, entryAliasName, curLevel, maxLevel,
                  entityTypeCache, hint);
          item.locale = locale;
          item.subItems.remove(locale);
        } else {

          String entryAliasName;

          // Entry aliases append the item type name as given, without lowercasing, unlike the
          // reference aliases below.
          if (fullObjectName.length() > 0) {
            entryAliasName =
                new StringBuilder(fullObjectName.length() + 10)
                    .append(fullObjectName)
                    .append('.')
                    .append(cp.getItemType().getName())
                    .toString();
          } else {
            entryAliasName = cp.getItemType().getName();
          }

          from(item, joinP, cp.getItemType(), false, entryAliasName, curLevel, maxLevel,
              entityTypeCache, hint);
        }

      } else if (p instanceof IComplexProperty) {
    	  // References flagged as ignored in the database are neither queryable nor followed.
    	  if (ORMUtil.isDbIgnoreRefBaseData(p)) {
				continue;
		  }
          map.put(fullname, pi);
        // With maxLevel 2, a root reference property Group yields the child alias root.group at
        // level 2, whose own references are not followed because 2 < 2 fails; with maxLevel 1 no
        // reference children are built.
        if (curLevel < maxLevel) {

          IComplexProperty cp = (IComplexProperty) p;
          EntityItemJoinProperty joinP =
              new EntityItemJoinProperty(item, p, entityTypeCache);

          IDataEntityType type = ORMConfiguration.innerGetBaseDataEntityType(cp, entityTypeCache);

          from(
              item,
              joinP,
              type,
              false,
              new StringBuilder(fullObjectName.length() + 10)
                  .append(fullObjectName)
                  .append('.')
                  .append(cp.getName().toLowerCase())
                  .toString(),
              curLevel + 1,
              maxLevel, entityTypeCache, hint);
        }

      } else {
        if (!ORMUtil.isDbIgnore(p)) {
          map.put(fullname, pi);
        }
      }
    }

    // Re-keys from the full path to the lowercased property name; if two properties share a key,
    // HashMap iteration order decides which one is kept.
    for (EntityItemProperty eip : map.values()) {
      item.propertyMap.put(eip.getPropertyName().toLowerCase(), eip);
    }

    if (ORMConfiguration.isMulBasedata(entityType)) {
      // 多选基础资料, 需要手工将主实体的主键加入至propertyMap, 别名使用主实体主键的别名
      IDataEntityType mulbdMainEntityType = entityType.getParent();
      IDataEntityProperty pkProperty = mulbdMainEntityType.getPrimaryKey();

      DynamicSimpleProperty fakeProperty = new DynamicSimpleProperty(pkProperty.getName(),
          pkProperty.getPropertyType(), null);
      fakeProperty.setAlias(pkProperty.getAlias());
      item.propertyMap.put(pkProperty.getName().toLowerCase(), new EntityItemProperty(item, fakeProperty, entityTypeCache));
    }

    return item;
  }

  /**
   * Flattens this subtree by alias. This item is put first and earlier entries win, so a
   * descendant never replaces an ancestor or an earlier sibling that has the same alias. The
   * locale item is left out because it is not in subItems.
   */
  Map<String, EntityItem> toEntityItemMap() {
    Map<String, EntityItem> entityItemMap = new HashMap<>(5);
    entityItemMap.put(this.fullObjectName, this);
    for (EntityItem subItem : subItems) {
      Map<String, EntityItem> subMap = subItem.toEntityItemMap();
      for (Entry<String, EntityItem> entry : subMap.entrySet()) {
        if (!entityItemMap.containsKey(entry.getKey())) {
          entityItemMap.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return entityItemMap;
  }

  /**
   * Lowercases once; the private overload expects lowercase keys.
   */
  public EntityItemProperty getPropertyItem(String propertyName) {
	  return getPropertyItem(propertyName.toLowerCase(), false);
  }

  /**
   * Tries, in order: own properties, the locale item (with isLocale true, so it returns null
   * instead of falling back further), one full reload for base data, the placeholders, and finally
   * an exception.
   */
  private EntityItemProperty getPropertyItem(String propertyName, boolean isLocale) {
    EntityItemProperty ret = propertyMap.get(propertyName);
    if (ret != null) {
      return ret;
    }

    if (locale != null) {
      ret = locale.getPropertyItem(propertyName, true);
      if (ret != null) {
        return ret;
      }
    }

    // replaceFullProperties sets withFullProperties first, so the recursive call reloads at most
    // once before it reaches the later steps.
    if (!withFullProperties && ORMConfiguration.isBasedata(entityType)) {
      replaceFullProperties();
      return getPropertyItem(propertyName);
    }

    if(isLocale){
        return null;
    }

    if(hint.isSelectNullIfNotExistsProperty()){
        // 属性不存在时, 构造一个查询空值的占位字段返回
        DynamicSimpleProperty property = new DynamicSimpleProperty(propertyName, String.class, null);
        property.setAlias("__NULL_FIELD");
        return new EntityItemProperty(this, property, null);
    }

    if (ORMConfiguration.isMulBasedata(entityType)) {
      // 多选基础资料, 以主实体主键的别名构造属性返回
      String name = entityType.getParent().getPrimaryKey().getAlias();
      MultiSelectProperty property;
      // The property value type follows this type's primary key: Long when that key is
      // java.lang.Long, otherwise String.
      if ("java.lang.Long".equalsIgnoreCase(entityType.getPrimaryKey().getPropertyType().getName())) {
        property = new MultiSelectProperty(name, Long.class, null, entityType.getParent());
      } else {
        property = new MultiSelectProperty(name, String.class, null, entityType.getParent());
      }
      property.setAlias(name);
      return new EntityItemProperty(this, property, null);
    }

    throw new NoSuchPropertyException(
        BosRes.get("bos-ormengine", "EntityItem_0",
            "实体{0}的属性{1}不存在;或者该属性存在,但是它对应的数据库字段没有设置.", new Object[]{fullObjectName, propertyName}));
  }


  /**
   * Rebuilds this item from the full type at depth 1 and merges in only the properties it lacks,
   * rebinding each one to this item; existing properties and the alias stay unchanged.
   */
  void replaceFullProperties() {

    this.withFullProperties = true;

    this.entityType =
        ORMConfiguration.innerGetDataEntityType(entityType.getName(), this.entityTypeCache);
    EntityItem fullEI = EntityItem.from(entityType, fullObjectName, 1, entityTypeCache, hint);
    this.locale = fullEI.locale;
    // Appended rather than replaced, so children built earlier remain.
    this.subItems.addAll(fullEI.subItems);
    for (Entry<String, EntityItemProperty> entry : fullEI.propertyMap.entrySet()) {
      if (!propertyMap.containsKey(entry.getKey())) {
        propertyMap.put(entry.getKey(), entry.getValue());
        entry.getValue().replaceFullPropertiesEntityItem(this);
      }
    }
  }

  public String getFullObjectName() {
    return fullObjectName;
  }

  public EntityItem getParentEntityItem() {
    return parentItem;
  }

  /**
   * Needs joinProperty and parentItem, so only an item with a parent may call it. Returns the
   * collection's foreign-key field when the join is a collection that names one, and otherwise the
   * parent's primary-key alias.
   */
  public String getFkFieldName() {
    String fkFieldName = null;
    if (this.joinProperty.getParentJoinPropertyType() instanceof ICollectionProperty) {
      fkFieldName =
          ((ICollectionProperty) this.joinProperty.getParentJoinPropertyType()).getFkFieldName();
    }
    if (fkFieldName == null) {
      fkFieldName = parentItem.entityType.getPrimaryKey().getAlias();
    }
    return fkFieldName;
  }

  @Override
  public String toString() {
    return this.fullObjectName;
  }

}
