// Stand-in for the platform's logging interface; LogFactory hands it on to log4j.
package kd.bos.logging;

public interface Log {
	void debug(String msg);

	void info(String msg);

	void warn(String msg);

	void warn(String msg, Throwable t);

	void error(String msg);

	void error(Throwable t);

	void error(String msg, Throwable t);
}
