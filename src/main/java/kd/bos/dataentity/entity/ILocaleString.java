package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A text per locale id; the key "GLang" holds the general text.
 */
public interface ILocaleString extends Map<String, String> {
	/**
	 * Key of the general text, used when there is no text for the locale.
	 */
	String GLANG = "GLang";
}
