/*
 * Turns a DynamicObject tree into a JSON map and back. toMap walks the type's properties:
 * collection rows become lists of maps, complex values become maps, dates become epoch
 * milliseconds, and nulls are left out. toEntity walks the target type's properties, rebuilds
 * child entities recursively and converts parsed numbers back to each property's class. Values are
 * loaded between beginInit and endInit so that loading does not mark them dirty. The state saved
 * under "$state" is applied afterwards, so only the recorded dirty flags end up set.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Writes a DynamicObject tree as JSON, one member per set property (rows and references nested,
 * dates as milliseconds), and rebuilds it from the parsed map with the property types.
 */
public final class DataEntitySerializer {
	/**
	 * The key of the state member; it sits beside the property names in each entity's map, rows
	 * included.
	 */
	private static final String STATE = "$state";

	private DataEntitySerializer() {
	}

	public static String serializerToString(Object entity, DataEntitySerializerOption option) {
		return SerializationUtils.toJsonString(toMap((DynamicObject) entity, option.isIncludeDataEntityState()));
	}

	public static Object convertMapToDataEntity(IDataEntityType dt, Map<String, Object> map, DataEntityDeserializerOption option) {
		return toEntity((DynamicObjectType) dt, map, option.isIncludeDataEntityState());
	}

	/**
	 * Dirty ordinals are taken from every property, null-valued ones included, so a property
	 * cleared to null still comes back dirty.
	 */
	private static Map<String, Object> toMap(DynamicObject obj, boolean withState) {
		Map<String, Object> map = new LinkedHashMap<>();
		List<Integer> dirty = new ArrayList<>();
		DataEntityState state = obj.getDataEntityState();
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			Object v = obj.getLocalValue(p);
			if (v instanceof DynamicObjectCollection) {
				List<Object> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(toMap(row, withState));
				}
				v = rows;
			} else if (v instanceof DynamicObject) {
				v = toMap((DynamicObject) v, withState);
			} else if (v instanceof Date) {
				v = ((Date) v).getTime();
			}
			// A null value leaves no member, and toEntity skips a missing name, so the property
			// stays unset when read back.
			if (v != null) {
				map.put(p.getName(), v);
			}
			if (state.isPropertyDirty(p.getOrdinal())) {
				dirty.add(p.getOrdinal());
			}
		}
		if (withState) {
			Map<String, Object> s = new LinkedHashMap<>();
			s.put("fromDatabase", state.getFromDatabase());
			s.put("dirty", dirty);
			if (state.getPkSnapshotSet() != null) {
				List<Object> snapshots = new ArrayList<>();
				// Each snapshot keeps its table name and both id arrays as given; toEntity
				// converts the ids back to the primary key class.
				for (PkSnapshot ps : state.getPkSnapshotSet().Snapshots) {
					Map<String, Object> sm = new LinkedHashMap<>();
					sm.put("table", ps.TableName);
					sm.put("oids", ps.Oids);
					sm.put("opids", ps.Opids);
					snapshots.add(sm);
				}
				s.put("snapshots", snapshots);
			}
			map.put(STATE, s);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static DynamicObject toEntity(DynamicObjectType dt, Map<String, Object> map, boolean withState) {
		// beginInit makes setValueFast skip the dirty flag, so loading values alone marks nothing
		// dirty.
		DynamicObject obj = new DynamicObject(dt);
		obj.beginInit();
		for (IDataEntityProperty p : dt.getProperties()) {
			Object v = map.get(p.getName());
			if (v == null) {
				continue;
			}
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
				// Rows are appended to the collection that the new entity already returns for this
				// property, and each row is rebuilt with the item type.
				DynamicObjectCollection rows = (DynamicObjectCollection) p.getValueFast(obj);
				for (Object row : (List<Object>) v) {
					rows.add(toEntity(itemType, (Map<String, Object>) row, withState));
				}
			} else if (p instanceof DynamicComplexProperty) {
				DynamicComplexProperty cp = (DynamicComplexProperty) p;
				cp.loadValue(obj, toEntity(cp.getDynamicComplexPropertyType(), (Map<String, Object>) v, withState));
			} else if (p instanceof ILocaleProperty) {
				((Map<String, Object>) p.getValueFast(obj)).putAll((Map<String, Object>) v);
			} else {
				// Parsing yields Long or BigDecimal numbers; convert turns them into the property
				// class, e.g. a Long 7 for an Integer property becomes Integer 7.
				p.setValueFast(obj, convert(v, p.getPropertyType()));
			}
		}
		// The state is applied only after endInit, so the dirty flags set below are the ones that
		// remain.
		obj.endInit();
		Map<String, Object> s = (Map<String, Object>) map.get(STATE);
		// If state is requested but the map has no state member, the rebuilt entity keeps the
		// default state.
		if (withState && s != null) {
			DataEntityState state = obj.getDataEntityState();
			state.setFromDatabase(Boolean.TRUE.equals(s.get("fromDatabase")));
			for (Object ordinal : (List<Object>) s.get("dirty")) {
				state.setPropertyDirty(((Number) ordinal).intValue(), true);
			}
			List<Object> snapshots = (List<Object>) s.get("snapshots");
			if (snapshots != null) {
				ISimpleProperty pk = dt.getPrimaryKey();
				// Without a primary key the ids stay as parsed, since every value is an instance
				// of Object.
				Class<?> pkType = pk == null ? Object.class : pk.getPropertyType();
				PkSnapshotSet set = new PkSnapshotSet(snapshots.size());
				for (Object o : snapshots) {
					Map<String, Object> sm = (Map<String, Object>) o;
					PkSnapshot ps = new PkSnapshot();
					ps.TableName = (String) sm.get("table");
					ps.Oids = ids(sm.get("oids"), pkType);
					ps.Opids = ids(sm.get("opids"), pkType);
					set.Snapshots.add(ps);
				}
				state.setPkSnapshotSet(set);
			}
		}
		return obj;
	}

	private static Object[] ids(Object list, Class<?> type) {
		return list == null ? null : ((List<?>) list).stream().map(v -> convert(v, type)).toArray();
	}

	/** Parsed numbers back to the property's class; dates come back as timestamps. */
	private static Object convert(Object v, Class<?> type) {
		// Non-numbers, such as strings, booleans and maps, pass through, as do numbers already of
		// the wanted class, e.g. a BigDecimal 1.50 for a BigDecimal property.
		if (!(v instanceof Number) || type.isInstance(v)) {
			return v;
		}
		Number n = (Number) v;
		if (type == Long.class || type == long.class) {
			return n.longValue();
		} else if (type == Integer.class || type == int.class) {
			return n.intValue();
		} else if (type == Short.class || type == short.class) {
			return n.shortValue();
		} else if (type == Double.class || type == double.class) {
			return n.doubleValue();
		} else if (type == BigDecimal.class) {
			// Going through the text keeps the digits exact, e.g. Long 12 becomes BigDecimal 12
			// with scale 0.
			return new BigDecimal(n.toString());
		} else if (Date.class.isAssignableFrom(type)) {
			// Dates were written as epoch milliseconds, so Long 0 for a Date property becomes the
			// Timestamp of the epoch.
			return new Timestamp(n.longValue());
		}
		// Other target classes, String included, get the parsed number unchanged.
		return v;
	}
}
