// Stand-in for the platform's event data reporter: each event is written to the log under its event name.
package kd.bos.govern.eventdata.reporter;

import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class EventDataReporter {
	private static final Log log = LogFactory.getLog(EventDataReporter.class);

	private EventDataReporter() {
	}

	public static void report(LimitEvent event, String data) {
		log.info(event.getName() + ": " + data);
	}
}
