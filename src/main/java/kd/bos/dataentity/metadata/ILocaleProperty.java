package kd.bos.dataentity.metadata;

/**
 * A multi-language text property; its value is an ILocaleString whose "GLang" text is kept in the
 * main table.
 */
public interface ILocaleProperty extends ISimpleProperty {
	void setGlangValue(Object entity, Object value);
}
