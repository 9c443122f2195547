package kd.bos.dataentity.trace;

/**
 * How an entity trace span relates to the tracing back end.
 */
public class EntityTraceHint {
	/**
	 * The only instance. A null hint links to the back end, just like no hint at all.
	 */
	private static final EntityTraceHint DIS_LINK_APM = new EntityTraceHint(false);

	private final boolean linkAPM;

	private EntityTraceHint(boolean linkAPM) {
		this.linkAPM = linkAPM;
	}

	/** A span kept only for this thread's entity trace, not sent to the tracing back end. */
	public static EntityTraceHint getHintDisLinkAPM() {
		return DIS_LINK_APM;
	}

	boolean isLinkAPM() {
		return linkAPM;
	}
}
