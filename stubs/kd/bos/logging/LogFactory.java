// Stand-in for the platform's log factory: every Log hands on to a log4j Logger of the same class.
package kd.bos.logging;

import org.apache.log4j.Logger;

public final class LogFactory {
	private LogFactory() {
	}

	public static Log getLog(Class<?> cls) {
		Logger logger = Logger.getLogger(cls);
		return new Log() {
			public void debug(String msg) {
				logger.debug(msg);
			}

			public void info(String msg) {
				logger.info(msg);
			}

			public void warn(String msg) {
				logger.warn(msg);
			}

			public void warn(String msg, Throwable t) {
				logger.warn(msg, t);
			}

			public void error(String msg) {
				logger.error(msg);
			}

			public void error(Throwable t) {
				logger.error(t.getMessage(), t);
			}

			public void error(String msg, Throwable t) {
				logger.error(msg, t);
			}
		};
	}
}
