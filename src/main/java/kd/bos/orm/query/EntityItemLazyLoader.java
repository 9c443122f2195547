/*
 * Resolves entity items by dotted alias on demand, building only the items a query names. Items go
 * into one map per loader, and that map is shared with the loader of a given QContext, so items
 * built by either loader are reused. Parents are resolved before their children, and reference
 * children are built one level at a time.
 */
package kd.bos.orm.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;

public class EntityItemLazyLoader {

	private final ORMHint hint;
  
  private final Map<String, EntityItem> entityItemMap;
  
  private final Map<String, IDataEntityType> entityTypeCache;

  public EntityItemLazyLoader(ORMHint hint, QContext allCtx, Map<String, IDataEntityType> entityTypeCache) {
	 this.hint = hint;
	// 有上下文时共用其已加载的实体项
    this.entityItemMap = allCtx == null ? new HashMap<>() : allCtx.entityItemLoader.entityItemMap;
    this.entityTypeCache = entityTypeCache;
  }

  // 按别名加载实体项, 未加载过时根据给定的实体类型创建
  public EntityItem load(IDataEntityType entityType, String asObjectName) {
    // Looks up the name first, which may itself build the item from a type registered under that
    // name; the given type is used only when that lookup yields null.
    EntityItem ei = load(asObjectName);
    if (ei == null) {
    	ei = EntityItem.from(entityType, asObjectName, 1, entityTypeCache, hint);
      entityItemMap.putAll(ei.toEntityItemMap());
    }
    return ei;
  }

  /**
   * Example: a.b.c, if not in the map, loads a.b, which in turn loads a; a dotless name is looked
   * up as an entity type, and a missing type gives null.
   */
  public EntityItem load(String fullObjectName) {
    EntityItem ei = entityItemMap.get(fullObjectName);
    if (ei == null) {
      int p = fullObjectName.lastIndexOf('.');
      if (p == -1) {
        // 如果没有父实体，直接取实体类型定义。
        try {
          IDataEntityType entityType =
              ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
          ei = EntityItem.from(entityType, fullObjectName, 1, this.entityTypeCache, hint);
          entityItemMap.putAll(ei.toEntityItemMap());
          return ei;
        } catch (EntityNotExistsException ex) {
          // 实体类型不存在时返回null
          return null;
        }
      }

      String parentFullObjectName = fullObjectName.substring(0, p);
      
      // 先加载父实体项
      EntityItem parentEI = load(parentFullObjectName);
      if (parentEI == null) {
        return null;
      }

      // Loading the parent may already have registered this alias through its subtree.
      ei = entityItemMap.get(fullObjectName);
      if (ei != null) {
        return ei;
      }

      // 从父实体类型中取出该属性
      String propertyName = fullObjectName.substring(p + 1);
      IDataEntityProperty property = parentEI.entityType.getProperties().get(propertyName);
      if (property == null) {
		if (ORMConfiguration.isEntryEntityType(parentEI.entityType)) {
			throw new NoSuchPropertyException(
					BosRes.get("bos-ormengine", "EntityItemLazyLoader_0",
							"实体{0}的属性{1}不存在;或者该属性存在,但是它对应的数据库字段没有设置.",
							new Object[] { parentFullObjectName, propertyName }));
		} else {
			// 补全父实体的完整属性后重新查找
			parentEI.replaceFullProperties();
			property = parentEI.entityType.getProperties().get(propertyName);
		}
      }

      if (property instanceof IComplexProperty) {

    	// 复杂属性: 按其基础资料类型构建实体项
        IComplexProperty cp = (IComplexProperty) property;
        IDataEntityType entityType = ORMConfiguration.innerGetBaseDataEntityType(cp, entityTypeCache);
 
        // Built at depth 1 with no join, so its own references are not followed; the join is
        // attached afterwards, against the parent.
        ei = EntityItem.from(parentEI, null, entityType, false, fullObjectName, 1, 1, this.entityTypeCache, hint);
	    ei.joinProperty = new EntityItemJoinProperty(parentEI, property, entityTypeCache);
        entityItemMap.putAll(ei.toEntityItemMap());

      } else {
        // Entries, and names whose property was not found, are matched among the parent's
        // children; if none matches, null is returned.
        for (EntityItem subItem : parentEI.subItems) {
          if (subItem.getFullObjectName().equals(fullObjectName)) {
            ei = subItem;
            break;
          }
        }
      }
      
    }
    
    return ei;
  }
}
