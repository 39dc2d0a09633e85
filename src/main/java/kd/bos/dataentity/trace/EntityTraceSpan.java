package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 实体跟踪段：记录一次操作的标签与异常，关闭时出栈
 */
public final class EntityTraceSpan implements AutoCloseable {
	private static final Log log = LogFactory.getLog(EntityTraceSpan.class);

	private final String type;
	private final String method;
	private final EntityTraceHint hint;
	private final boolean realtime;
	/** Text tags. */
	private final Map<String, String> tags = new LinkedHashMap<>();
	/** Tags kept as the objects themselves, only inside this process. */
	private final Map<String, Object> localeTags = new LinkedHashMap<>();
	private Throwable error;

	EntityTraceSpan(String type, String method, EntityTraceHint hint, boolean realtime) {
		this.type = type;
		this.method = method;
		this.hint = hint;
		this.realtime = realtime;
	}

	public void addTag(String key, String value) {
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

	/** Records the error on the span and logs it with the span's tags. */
	public void throwException(Throwable e) {
		error = e;
		log.error(this + " failed", e);
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public Map<String, Object> getLocaleTags() {
		return localeTags;
	}

	public Throwable getError() {
		return error;
	}

	@Override
	public void close() {
		EntityTracer.close(this);
	}

	@Override
	public String toString() {
		return type + "." + method + (hint.isDisLinkAPM() ? "" : " (apm)") + " tags=" + tags + " localeTags="
				+ localeTags;
	}
}
