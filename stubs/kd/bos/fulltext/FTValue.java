/*
 * Stand-in for the full-text search server's client: the values a field is matched against, all
 * of them (the default) or any of them after setOr().
 */
package kd.bos.fulltext;

import java.util.Map;

import kd.bos.lang.Lang;

public class FTValue {
	private final Lang lang;
	private final FTDataType type;
	private final boolean pinyin;
	private final Object[] values;
	private boolean or;

	private FTValue(Lang lang, FTDataType type, boolean pinyin, Object[] values) {
		this.lang = lang;
		this.type = type;
		this.pinyin = pinyin;
		this.values = values;
	}

	public static FTValue lang(Lang lang, String... values) {
		return new FTValue(lang, FTDataType.STRING, false, values);
	}

	public static FTValue normal(FTDataType type, Object... values) {
		return new FTValue(null, type, false, values);
	}

	public static FTValue pinyin(String... values) {
		return new FTValue(null, FTDataType.STRING, true, values);
	}

	public void setOr() {
		or = true;
	}

	/**
	 * A multi-language field is held as a map of locale id to text.
	 */
	boolean matches(Object fieldValue) {
		if (fieldValue instanceof Map) {
			Map<?, ?> texts = (Map<?, ?>) fieldValue;
			fieldValue = lang != null ? texts.get(lang.toString()) : texts.get(Lang.get().toString());
		}
		if (fieldValue == null) {
			return false;
		}
		for (Object value : values) {
			boolean match = matchOne(fieldValue, value);
			if (match == or) {
				return match;
			}
		}
		return !or;
	}

	private boolean matchOne(Object fieldValue, Object value) {
		String text = fieldValue.toString();
		String word = String.valueOf(value);
		switch (type) {
		case LONG:
		case FLOAT:
			try {
				return Double.parseDouble(text) == Double.parseDouble(word);
			} catch (NumberFormatException e) {
				return false;
			}
		case DATE:
			return text.equals(word);
		default:
			if (pinyin && !text.chars().allMatch(c -> c < 128)) {
				return false;
			}
			return text.toLowerCase().contains(word.toLowerCase());
		}
	}
}
