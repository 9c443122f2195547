/*
 * Keeps one reference per primary key in insertion order, which iteration and GetNotLoadedOids
 * follow; TryGet writes the match or null into the out parameter.
 */
package kd.bos.dataentity.entity;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The references to entities of one type, one per primary key.
 */
public class DataEntityReferenceList extends AbstractCollection<DataEntityReference> {
	private final IDataEntityType type;
	private final Map<Object, DataEntityReference> refs = new LinkedHashMap<>();

	public DataEntityReferenceList(IDataEntityType type) {
		this.type = type;
	}

	public IDataEntityType getDataEntityType() {
		return type;
	}

	@Override
	public boolean add(DataEntityReference ref) {
		// False only if this same object was already stored; another reference with the key
		// replaces the old one and keeps the key's place.
		return refs.put(ref.getOid(), ref) != ref;
	}

	public boolean TryGet(Object oid, RefObject<DataEntityReference> ref) {
		ref.argvalue = refs.get(oid);
		return ref.argvalue != null;
	}

	/**
	 * Keys whose reference has not yet had setDataEntity called.
	 */
	public Object[] GetNotLoadedOids() {
		return refs.values().stream().filter(r -> !r.loaded).map(DataEntityReference::getOid).toArray();
	}

	@Override
	public Iterator<DataEntityReference> iterator() {
		return refs.values().iterator();
	}

	@Override
	public int size() {
		return refs.size();
	}
}
