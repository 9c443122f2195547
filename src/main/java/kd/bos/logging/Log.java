/*
 * Logging calls the platform code makes: messages with or without a Throwable, a format with
 * arguments, and an error-level check.
 */
package kd.bos.logging;

/**
 * Logger facade used by the platform code.
 */
public interface Log {
	void debug(String msg, Throwable t);

	void info(String msg);

	void info(String format, Object... args);

	void warn(String msg);

	void warn(String msg, Throwable t);

	void error(String msg);

	void error(String msg, Throwable t);

	void error(Throwable t);

	boolean isErrorEnabled();
}
