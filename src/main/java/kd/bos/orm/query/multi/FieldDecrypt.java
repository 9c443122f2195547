package kd.bos.orm.query.multi;

import java.util.function.Function;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;

/**
 * Column value converters for protected properties. Saving moves the value of an encrypted or
 * privacy column out of the business table and leaves a blank placeholder there; read back, such a
 * placeholder means "no value here" (the privacy data set fills in the real one).
 */
public class FieldDecrypt {
	/**
	 * Only strings that trim to nothing become null; other strings and non-string values such as
	 * numbers and dates pass through unchanged.
	 */
	private static final Function<Object, Object> PLACEHOLDER_TO_NULL = v -> v instanceof String && ((String) v).trim().isEmpty() ? null : v;

	public static Function<Object, Object> get(ISimpleProperty property) {
		return PLACEHOLDER_TO_NULL;
	}

	public static Function<Object, Object> getPrivacyConverter(IPrivacyProperty property) {
		return PLACEHOLDER_TO_NULL;
	}
}
