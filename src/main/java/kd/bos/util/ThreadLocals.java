/*
 * Makes a thread-local that each thread fills from the supplier on its first read.
 */
package kd.bos.util;

import java.util.function.Supplier;

public final class ThreadLocals {
	private ThreadLocals() {
	}

	public static <T> ThreadLocal<T> create(Supplier<T> initialValue) {
		return ThreadLocal.withInitial(initialValue);
	}
}
