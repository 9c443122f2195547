package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.lang.Lang;

/**
 * A multi-language text: the "GLang" text is stored in the main table column (the alias), the
 * text of each locale in a row of the owner's "multilanguagetext" collection. Adding it to a type
 * creates that collection if needed and a String property of the same name and alias in its rows,
 * so set the alias first.
 */
public class DynamicLocaleTextProperty extends DynamicSimpleProperty implements ILocaleProperty {
	public DynamicLocaleTextProperty(String name) {
		super(name, ILocaleString.class, null);
	}

	@Override
	public void setParent(IDataEntityType parent, int ordinal) {
		// Runs when the property is added to a type. The parent is set first so the lookups below
		// find the owner.
		super.setParent(parent, ordinal);
		// The first multi-language property of a type creates the owner's locale collection.
		DynamicObjectType localeType = localeProperty(parent).getDynamicCollectionItemPropertyType();
		// A second property with the same name reuses the existing text property and column.
		if (!localeType.getProperties().containsKey(getName())) {
			DynamicSimpleProperty text = new DynamicSimpleProperty(getName(), String.class, null);
			// The alias is copied now, so changing this property's alias later does not reach the
			// locale column.
			text.setAlias(getAlias());
			localeType.registerSimpleProperty(text);
		}
	}

	private static DynamicLocaleProperty localeProperty(IDataEntityType owner) {
		IDataEntityProperty p = owner.getProperties().get(DynamicLocaleProperty.NAME);
		if (p != null) {
			return (DynamicLocaleProperty) p;
		}
		DynamicObjectType localeType = new DynamicObjectType(DynamicLocaleProperty.NAME);
		// Reads the owner's alias at this moment; setAlias on the owner renames this table later.
		localeType.setAlias(owner.getAlias() + "_l");
		DynamicSimpleProperty pk = new DynamicSimpleProperty("pkid", String.class, null);
		pk.setAlias("fpkid");
		pk.setPrimaryKey(true);
		localeType.registerSimpleProperty(pk);
		DynamicSimpleProperty localeId = new DynamicSimpleProperty("localeid", String.class, null);
		localeId.setAlias("flocaleid");
		localeType.registerSimpleProperty(localeId);
		DynamicLocaleProperty lp = new DynamicLocaleProperty(DynamicLocaleProperty.NAME, localeType);
		// Added through the collection so it gets the owner as parent and the next ordinal.
		owner.getProperties().add(lp);
		return lp;
	}

	/** The texts, created empty on first access. */
	@Override
	public Object getValueFast(Object entity) {
		DynamicObject obj = (DynamicObject) entity;
		Object v = obj.getLocalValue(this);
		if (v == null) {
			v = new LocaleString();
			obj.setLocalValue(this, v);
		}
		return v;
	}

	@Override
	public void setGlangValue(Object entity, Object value) {
		((ILocaleString) getValueFast(entity)).put(ILocaleString.GLANG, value == null ? null : value.toString());
	}

	/**
	 * A map is merged into the texts, any other value becomes the text of the request's language
	 * and the general text; the locale rows are updated or added to match.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setValueFast(Object entity, Object value) {
		ILocaleString texts = (ILocaleString) getValueFast(entity);
		if (value instanceof Map) {
			// A map only adds or replaces texts; languages not in the map keep their text.
			texts.putAll((Map<String, String>) value);
		} else {
			// Null is stored as a null text, not as a removal.
			String s = value == null ? null : value.toString();
			// A plain value sets both the current language's text and GLang; every other language
			// keeps its text.
			texts.put(Lang.get().name(), s);
			texts.put(ILocaleString.GLANG, s);
		}
		super.setValueFast(entity, texts);
		DynamicLocaleProperty lp = localeProperty(getParent());
		DynamicObjectCollection rows = (DynamicObjectCollection) lp.getValueFast(entity);
		for (Map.Entry<String, String> e : texts.entrySet()) {
			// GLang has no locale row because it lives in the main table column.
			if (!ILocaleString.GLANG.equals(e.getKey())) {
				// Every text is written to its row, not only the changed ones, and a missing row
				// is added.
				row(rows, lp, e.getKey()).set(getName(), e.getValue());
			}
		}
	}

	private static DynamicObject row(DynamicObjectCollection rows, DynamicLocaleProperty lp, String localeId) {
		for (DynamicObject row : rows) {
			// localeid is compared exactly; a row without a localeid never matches.
			if (localeId.equals(row.getString("localeid"))) {
				return row;
			}
		}
		DynamicObject row = new DynamicObject(lp.getDynamicCollectionItemPropertyType());
		row.set("localeid", localeId);
		rows.add(row);
		return row;
	}
}
