/*
 * Forwards each lookup to BosRes, which fills the default text's placeholders.
 */
package kd.bos.bundle;

public final class Resources {
	private Resources() {
	}

	public static String get(String project, String resourceId, String defaultText, Object... args) {
		return BosRes.get(project, resourceId, defaultText, args);
	}
}
