package kd.bos.db.pktemptable;

public final class PKTempTableHints {
	/**
	 * Per thread; other threads see no hint.
	 */
	static final ThreadLocal<Integer> current = new ThreadLocal<>();

	private PKTempTableHints() {
	}

	/**
	 * Remembers the thread's hint to restore on close; open it in try-with-resources.
	 */
	public static PKTempTableHint newHint(int maxStringLength) {
		PKTempTableHint hint = new PKTempTableHint(current.get());
		current.set(maxStringLength);
		return hint;
	}

	/** The string length asked for by the thread's open hint, or 0. */
	public static int getMaxStringLength() {
		Integer n = current.get();
		return n == null ? 0 : n;
	}
}
