/*
 * Keeps a per-thread stack of open spans. create pushes a span, the static helpers act on the top
 * one, and closing removes a span from wherever it sits. When the last span closes, the
 * thread-local is cleared so idle threads keep no empty deque.
 */
package kd.bos.dataentity.trace;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 实体跟踪：按线程保存打开的跟踪段，静态方法作用于当前（最近打开的）段
 */
public final class EntityTracer {
	/** System property that makes new spans realtime. */
	private static final String REALTIME = "bos.entitytrace.realtime";

	private static final ThreadLocal<Deque<EntityTraceSpan>> SPANS = ThreadLocal.withInitial(ArrayDeque::new);

	private EntityTracer() {
	}

	/** Opens a span and makes it the thread's current one until it is closed. */
	public static EntityTraceSpan create(String type, String method, EntityTraceHint hint) {
		// The property is read on every call and is true only when set to "true", ignoring case.
		EntityTraceSpan span = new EntityTraceSpan(type, method, Boolean.getBoolean(REALTIME));
		SPANS.get().push(span);
		return span;
	}

	/** Tags the current span; without an open span nothing is recorded. */
	public static void addLocaleTag(String key, Object value) {
		EntityTraceSpan span = SPANS.get().peek();
		if (span != null) {
			span.addLocaleTag(key, value);
		}
	}

	/** Records the error on the current span, if one is open. */
	public static void throwException(RuntimeException e) {
		EntityTraceSpan span = SPANS.get().peek();
		if (span != null) {
			span.throwException(e);
		}
	}

	static void close(EntityTraceSpan span) {
		Deque<EntityTraceSpan> spans = SPANS.get();
		spans.remove(span);
		if (spans.isEmpty()) {
			SPANS.remove();
		}
	}
}
