package kd.bos.exception;

import java.io.Serializable;

/**
 * An error code with its message template ({0}, {1}... for the arguments).
 */
public class ErrorCode implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String code;
	private final String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * KDException fills this template with its arguments; the code string does not appear in that
	 * message.
	 */
	public String getMessage() {
		return message;
	}
}
