package kd.bos.bundle;

/**
 * Resource strings. No bundles are shipped, so the default text is used, with each {n} filled by
 * the n-th argument; a placeholder without an argument stays as it is.
 */
public final class BosRes {
	private BosRes() {
	}

	/**
	 * project and resourceId are ignored, so only defaultText and args matter.
	 */
	public static String get(String project, String resourceId, String defaultText, Object... args) {
		return format(defaultText, args);
	}

	public static String format(String text, Object... args) {
		if (text == null || args == null) {
			return text;
		}
		for (int i = 0; i < args.length; i++) {
			// Each index is replaced everywhere, and later passes also rewrite placeholders inside
			// the text of earlier arguments.
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}
}
