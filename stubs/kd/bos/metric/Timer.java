/*
 * Stand-in for the platform's metrics back end: an in-process timer that counts calls and their
 * total and longest time. Nothing is sent anywhere.
 */
package kd.bos.metric;

import java.util.concurrent.atomic.AtomicLong;

public class Timer {
	private final AtomicLong count = new AtomicLong();
	private final AtomicLong totalNanos = new AtomicLong();
	private final AtomicLong maxNanos = new AtomicLong();

	public Context time() {
		return new Context(System.nanoTime());
	}

	public class Context {
		private final long start;

		Context(long start) {
			this.start = start;
		}

		public long stop() {
			long elapsed = System.nanoTime() - start;
			count.incrementAndGet();
			totalNanos.addAndGet(elapsed);
			maxNanos.accumulateAndGet(elapsed, Math::max);
			return elapsed;
		}
	}
}
