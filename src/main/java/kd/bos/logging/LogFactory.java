/*
 * Creates Log instances backed by SLF4J loggers looked up by class or by name. Each call wraps a
 * new Slf4jLog around the SLF4J logger, and every Log method forwards to the matching SLF4J call.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates {@link Log}s over SLF4J.
 */
public final class LogFactory {
	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		return new Slf4jLog(LoggerFactory.getLogger(clazz));
	}

	public static Log getLog(String name) {
		return new Slf4jLog(LoggerFactory.getLogger(name));
	}

	private static final class Slf4jLog implements Log {
		private final Logger logger;

		Slf4jLog(Logger logger) {
			this.logger = logger;
		}

		@Override
		public void debug(String msg, Throwable t) {
			logger.debug(msg, t);
		}

		@Override
		public void info(String msg) {
			logger.info(msg);
		}

		@Override
		public void info(String format, Object... args) {
			// The format uses SLF4J {} placeholders, which are filled from args in order.
			logger.info(format, args);
		}

		@Override
		public void warn(String msg) {
			logger.warn(msg);
		}

		@Override
		public void warn(String msg, Throwable t) {
			logger.warn(msg, t);
		}

		@Override
		public void error(String msg) {
			logger.error(msg);
		}

		@Override
		public void error(String msg, Throwable t) {
			logger.error(msg, t);
		}

		@Override
		public void error(Throwable t) {
			// String.valueOf turns a null message into the text "null", so a Throwable without a
			// message still logs.
			logger.error(String.valueOf(t.getMessage()), t);
		}

		@Override
		public boolean isErrorEnabled() {
			return logger.isErrorEnabled();
		}
	}
}
