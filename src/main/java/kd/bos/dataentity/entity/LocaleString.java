package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

/**
 * A text per locale id; toString gives the text of the request's language, else the general one.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
	public LocaleString() {
	}

	public LocaleString(String glang) {
		put(GLANG, glang);
	}

	@Override
	public String toString() {
		// The key is the current Lang's enum name, such as zh_CN; missing text falls back to
		// GLang, then to "".
		String s = get(Lang.get().name());
		if (s == null) {
			s = get(GLANG);
		}
		return s == null ? "" : s;
	}
}
