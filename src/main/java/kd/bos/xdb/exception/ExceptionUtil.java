package kd.bos.xdb.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtil {
	private ExceptionUtil() {
	}

	/** Runtime exceptions as they are, checked ones wrapped. */
	public static RuntimeException asRuntimeException(Exception e) {
		// The wrapper copies the message, which may be null, and keeps the original as its cause.
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getMessage(), e);
	}

	/** The message followed by the caller's stack, as text. */
	public static String getStackTrace(String msg) {
		StringWriter w = new StringWriter();
		// The trace starts where the Throwable is made, so its top frame is getStackTrace itself
		// and the caller comes next.
		new Throwable(msg).printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
