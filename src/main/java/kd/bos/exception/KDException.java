package kd.bos.exception;

import kd.bos.bundle.BosRes;

/**
 * Platform exception; its message is the error code's template filled with the arguments.
 */
public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}

	public KDException(ErrorCode code, Object... args) {
		// Same as the next constructor, with no cause.
		this(null, code, args);
	}

	public KDException(Throwable cause, ErrorCode code, Object... args) {
		// The message is built here, so code must not be null or construction throws.
		super(BosRes.format(code.getMessage(), args), cause);
	}
}
