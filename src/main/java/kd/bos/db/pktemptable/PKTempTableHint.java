package kd.bos.db.pktemptable;

/**
 * While open, long-string key tables are made wide enough for its length; closing restores the
 * hint that was open before.
 */
public class PKTempTableHint implements AutoCloseable {
	private final Integer previous;
	private boolean closed;

	/**
	 * Null when no hint was open before.
	 */
	PKTempTableHint(Integer previous) {
		this.previous = previous;
	}

	@Override
	public void close() {
		// Acts only once, so a second close cannot undo a later hint. Hints must close in reverse
		// order of opening.
		if (!closed) {
			closed = true;
			PKTempTableHints.current.set(previous);
		}
	}
}
