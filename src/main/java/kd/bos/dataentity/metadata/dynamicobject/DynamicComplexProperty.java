package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A reference to an entity of another type. A basedata reference has no alias and is stored
 * through its simple sibling "<name>_id"; one with an alias is saved with its owner.
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
	private final DynamicObjectType complexType;

	public DynamicComplexProperty(String name, DynamicObjectType complexType) {
		setName(name);
		this.complexType = complexType;
		this.propertyType = DynamicObject.class;
	}

	@Override
	public IDataEntityType getComplexType() {
		return complexType;
	}

	@Override
	public IDataEntityType getComplexType(Object entity) {
		return complexType;
	}

	public DynamicObjectType getDynamicComplexPropertyType() {
		return complexType;
	}

	@Override
	public boolean getReadOnly() {
		// Writable only when the reference is saved with its owner: it has an alias and is not
		// db-ignored.
		return isDbIgnore() || getAlias() == null || getAlias().isEmpty();
	}

	@Override
	public void loadValue(Object entity, Object value) {
		((DynamicObject) entity).setLocalValue(this, value);
	}

	/** The java.sql.Types code of the referenced primary key. */
	public int getDbType() {
		ISimpleProperty pk = complexType.getPrimaryKey();
		// When the referenced type has no primary key, the key is taken as BIGINT.
		return pk == null ? Types.BIGINT : DynamicSimpleProperty.dbType(pk.getPropertyType());
	}
}
