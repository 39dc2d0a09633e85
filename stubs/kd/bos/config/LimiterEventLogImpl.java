// Stand-in for the platform's limiter event log: each limit event is written to the log as a warning.
package kd.bos.config;

import kd.bos.dataentity.limiter.LimiterEventLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LimiterEventLogImpl implements LimiterEventLog {
	private static final Log log = LogFactory.getLog(LimiterEventLogImpl.class);

	@Override
	public void log(String message, int max, int count) {
		log.warn(String.format("%s (max=%d, count=%d)", message, max, count));
	}
}
