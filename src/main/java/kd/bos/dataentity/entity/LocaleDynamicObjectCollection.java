package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The locale rows of the "multilanguagetext" property; an added row's texts also go into the
 * owner's multi-language values under the row's locale id (empty texts are skipped).
 */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
	public LocaleDynamicObjectCollection(DynamicObjectType type, Object parent) {
		super(type, parent);
	}

	@Override
	public boolean add(DynamicObject row) {
		// The row is added even when the owner is not a DynamicObject; in that case only the
		// copying is skipped.
		super.add(row);
		if (getParent() instanceof DynamicObject) {
			DynamicObject owner = (DynamicObject) getParent();
			String localeId = row.getString("localeid");
			for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
				IDataEntityProperty op = owner.getDataEntityType().getProperties().get(p.getName());
				Object text = p.getValueFast(row);
				// Only owner properties of the same name that are locale properties take the text;
				// a null locale id or null text is skipped.
				if (op instanceof ILocaleProperty && localeId != null && text != null) {
					((ILocaleString) op.getValueFast(owner)).put(localeId, text.toString());
				}
			}
		}
		// Always true, since the add of the superclass always succeeds.
		return true;
	}
}
