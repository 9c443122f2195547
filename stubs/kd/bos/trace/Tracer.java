/*
 * Stand-in for the platform's tracing back end: spans are kept on a per-thread stack while open,
 * with their tags; nothing is sent anywhere.
 */
package kd.bos.trace;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracer {
	private static final ThreadLocal<Deque<Span>> open = ThreadLocal.withInitial(ArrayDeque::new);

	public static TraceSpan create(String type, String name) {
		Span span = new Span(type, name);
		if (TraceConfig.isTypeEnable(type)) {
			open.get().push(span);
		}
		return span;
	}

	public static boolean isTracing() {
		return !open.get().isEmpty();
	}

	static final class Span implements TraceSpan {
		final String type;
		final String name;
		final Map<String, String> tags = new LinkedHashMap<>();

		Span(String type, String name) {
			this.type = type;
			this.name = name;
		}

		@Override
		public void addTag(String key, String value) {
			tags.put(key, value);
		}

		@Override
		public void close() {
			open.get().remove(this);
		}
	}
}
