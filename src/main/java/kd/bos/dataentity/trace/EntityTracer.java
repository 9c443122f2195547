package kd.bos.dataentity.trace;

import kd.bos.trace.Tracer;

/**
 * Spans of entity work per thread. The static methods act on the thread's open span; tags added
 * with none open are kept until the next throwException.
 */
public final class EntityTracer {
	static final ThreadLocal<EntityTraceSpan> current = new ThreadLocal<>();

	private EntityTracer() {
	}

	public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
		EntityTraceSpan span = new EntityTraceSpan(type + "." + name,
				hint != null && !hint.isLinkAPM() ? null : Tracer.create(type, name), current.get());
		// The new span becomes current; closing it restores the previous one.
		current.set(span);
		return span;
	}

	public static void addLocaleTag(String key, Object value) {
		EntityTraceSpan span = current.get();
		if (span == null) {
			// No back-end span and no previous span, so closing it leaves the thread with none
			// open.
			span = new EntityTraceSpan("EntityTracer", null, null);
			span.implicit = true;
			current.set(span);
		}
		span.addLocaleTag(key, value);
	}

	public static void throwException(Throwable t) {
		EntityTraceSpan span = current.get();
		if (span == null) {
			// A fresh span has no tags; only the error itself is logged.
			span = new EntityTraceSpan("EntityTracer", null, null);
		} else if (span.implicit) {
			// Closed before throwing: its tags are logged this once, and later tags start a new
			// implicit span.
			span.close();
		}
		span.throwException(t);
	}
}
