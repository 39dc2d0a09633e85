/*
 * One traced operation. Callers tag it, may fire events or record failures, and close it, which
 * takes it off EntityTracer's per-thread span stack. Events are logged at debug level and failures
 * at error level, each printed through toString with the type, the method and both tag maps.
 */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 实体跟踪段：记录一次操作的标签，出错时连同标签写入日志，关闭时出栈
 */
public final class EntityTraceSpan implements AutoCloseable {
	private static final Log log = LogFactory.getLog(EntityTraceSpan.class);

	private final String type;
	private final String method;
	private final boolean realtime;
	/** Text tags. */
	private final Map<String, String> tags = new LinkedHashMap<>();
	/** Tags kept as the objects themselves, only inside this process. */
	private final Map<String, Object> localeTags = new LinkedHashMap<>();

	EntityTraceSpan(String type, String method, boolean realtime) {
		this.type = type;
		this.method = method;
		this.realtime = realtime;
	}

	public void addTag(String key, String value) {
		// A repeated key replaces the earlier value but keeps its first position in the printed
		// order.
		tags.put(key, value);
	}

	public void addLocaleTag(String key, Object value) {
		localeTags.put(key, value);
	}

	/**
	 * Realtime spans are traced while they run: callers tag them up front and fire an event
	 * instead of tagging only on failure.
	 */
	public boolean isRealtime() {
		return realtime;
	}

	/** Logs the span as it stands, with the event. */
	public void fireEvent(Object event) {
		log.debug(this + " event: " + event);
	}

	/** Logs the error with the span's tags. */
	public void throwException(Throwable e) {
		log.error(this + " failed", e);
	}

	@Override
	public void close() {
		// Usable with try-with-resources; closing removes this span even when it is not the newest
		// one.
		EntityTracer.close(this);
	}

	@Override
	public String toString() {
		return type + "." + method + " tags=" + tags + " localeTags=" + localeTags;
	}
}
