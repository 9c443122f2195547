/*
 * A close callback without checked exceptions, so a lambda can supply it.
 */
package kd.bos.xdb.util;

@FunctionalInterface
public interface Closeable {
	void close();
}
