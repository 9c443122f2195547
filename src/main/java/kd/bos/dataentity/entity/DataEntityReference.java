package kd.bos.dataentity.entity;

/**
 * A reference to one entity by primary key; it counts as loaded once setDataEntity was called,
 * even with null (the entity does not exist).
 */
public class DataEntityReference {
	private final Object oid;
	private Object dataEntity;
	/**
	 * Package-private so that DataEntityReferenceList can filter unloaded references; only
	 * setDataEntity sets it.
	 */
	boolean loaded;

	public DataEntityReference(Object oid) {
		this.oid = oid;
	}

	public Object getOid() {
		return oid;
	}

	public Object getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(Object dataEntity) {
		this.dataEntity = dataEntity;
		loaded = true;
	}
}
