package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;

/**
 * A span of entity work with its tags; an error thrown through it is logged with the tags.
 */
public class EntityTraceSpan implements AutoCloseable {
	private static final Log log = LogFactory.getLog(EntityTraceSpan.class);

	private final String name;
	private final TraceSpan span;
	private final EntityTraceSpan previous;
	private final Map<String, Object> tags = new LinkedHashMap<>();
	/**
	 * Set only by EntityTracer, for the span it opens when a tag arrives and no span is open.
	 */
	boolean implicit;

	EntityTraceSpan(String name, TraceSpan span, EntityTraceSpan previous) {
		this.name = name;
		this.span = span;
		this.previous = previous;
	}

	public void addLocaleTag(String key, Object value) {
		tags.put(key, value);
		if (span != null) {
			// The back end gets string tags, with null as "null"; the local map keeps the raw
			// value for the error log.
			span.addTag(key, String.valueOf(value));
		}
	}

	/** Logs the error with the tags and throws it, wrapped if it is checked. */
	public void throwException(Throwable t) {
		// Errors are rethrown as they are, and checked exceptions are wrapped in a
		// RuntimeException.
		log.error(name + " failed, tags " + tags, t);
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		throw new RuntimeException(t);
	}

	@Override
	public void close() {
		if (span != null) {
			span.close();
		}
		// Restores whichever span was current when this one opened, so spans must close innermost
		// first.
		EntityTracer.current.set(previous);
	}
}
