/*
 * Stand-in for the platform's tracing back end: a span with tags.
 */
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
	void addTag(String key, String value);

	@Override
	void close();
}
