/*
 * Checks the limiter exception policy and the int config registry. An appender on the log4j root
 * logger collects lines from the event log and event reporter into logged; attach and reset add
 * and remove it around each test, and reset also clears the policy setting and the script-thread
 * flag, so no test affects another. limiter builds a fixed source with max 100, remaining 10 and a
 * chosen limited flag.
 */
package kd.bos.dataentity.limiter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.util.ConfigurationUtil;

class LimiterTest {
	private static final String JVM_POLICY = "jvm.limiter.exception.policy";
	/**
	 * The message expected from the caption policy for the limiter below with a request of 5.
	 */
	private static final String MSG = "页面缓存已达到限流上限：上限100，剩余10，本次请求5。";

	/** Lines written by the limiter event log and the event reporter, as "simple logger name: message". */
	private final List<String> logged = new ArrayList<>();
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			String name = event.getLoggerName();
			// Only events from these two loggers are kept, so other logging during a test doesn't
			// change the lists compared.
			if (name.endsWith("LimiterEventLogImpl") || name.endsWith("EventDataReporter")) {
				logged.add(name.substring(name.lastIndexOf('.') + 1) + ": " + event.getRenderedMessage());
			}
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	};

	@BeforeEach
	void attach() {
		Logger.getRootLogger().addAppender(appender);
	}

	@AfterEach
	void reset() {
		Logger.getRootLogger().removeAppender(appender);
		ConfigurationUtil.set(JVM_POLICY, null);
		KingScriptEnv.setKingScriptEnv(false);
	}

	private static IRateLimiter limiter(boolean limited) {
		return new IRateLimiter() {
			public int getMax() {
				return 100;
			}

			public int getRemaining() {
				return 10;
			}

			public boolean isLimited() {
				return limited;
			}
		};
	}

	@Test
	void captionPolicyWritesEventLogThenThrows() {
		ILimiterExceptionPolicy<IRateLimiter> policy = LimiterExceptionPolicy.create(() -> "页面缓存");
		// With the policy setting "two", the policy writes the event log and then throws.
		ConfigurationUtil.set(JVM_POLICY, "two");
		KDRateLimiterException e = assertThrows(KDRateLimiterException.class, () -> policy.accept(limiter(false), 5));
		assertEquals(MSG, e.getMessage());
		// reached count = max - remaining + count = 95
		assertEquals(List.of("LimiterEventLogImpl: " + MSG + " (max=100, count=95)"), logged);
	}

	@Test
	void actionTwoLogsOnlyAndScriptThreadReadsScriptSetting() {
		ILimiterExceptionPolicy<IRateLimiter> policy = LimiterExceptionPolicy.create((IRateLimiter s, Integer c) -> "over by " + c);
		// With action 2 the policy only reports a ComponentLimitEvent with the message and doesn't
		// throw.
		ConfigurationUtil.set(JVM_POLICY, "2");
		policy.accept(limiter(false), 3);
		assertEquals(List.of("EventDataReporter: ComponentLimitEvent: over by 3"), logged);

		logged.clear();
		policy.accept(limiter(true), 3);
		assertEquals(List.of(), logged, "a limited source is not reported");

		// on a script thread the script setting (default 1) applies, so the event log is written and it throws
		KingScriptEnv.setKingScriptEnv(true);
		// The reached count logged is 100 - 10 + 3 = 93.
		assertThrows(KDRateLimiterException.class, () -> policy.accept(limiter(false), 3));
		assertEquals(List.of("LimiterEventLogImpl: over by 3 (max=100, count=93)"), logged);
	}

	@Test
	void nullProvidersAreRejected() {
		// Both factory methods reject null with a NullPointerException whose message names the
		// parameter.
		assertEquals("captionProvider must not be null.", assertThrows(NullPointerException.class,
				() -> LimiterExceptionPolicy.create((Supplier<String>) null)).getMessage());
		assertEquals("messageProvider must not be null.", assertThrows(NullPointerException.class,
				() -> LimiterExceptionPolicy.create((BiFunction<IRateLimiter, Integer, String>) null)).getMessage());
	}

	/**
	 * Holds one config under the key "test.limiter.script" and one null field; the registry test
	 * reads the key as -1 before register(Settings.class) and 3 after.
	 */
	static class Settings {
		static final LimiterIntConfig SCRIPT_ONLY = new LimiterIntConfig(new ProgressiveIntConfig("test.limiter.script", 3), null);
		static LimiterIntConfig unset;
	}

	@Test
	void registryGivesValuesOfRegisteredConfigs() {
		// the two named services are registered on first use
		assertEquals(10000, LimiterIntConfigRegistry.getLimiterIntConfigValue("pagecache.limit"));
		// A configured int overrides the default; a value that isn't an int falls back to 1000,
		// and the key is cleared in finally.
		ConfigurationUtil.set("kingscript.appcache.limit", "20");
		try {
			assertEquals(20, LimiterIntConfigRegistry.getLimiterIntConfigValue("kingscript.appcache.limit"));
			ConfigurationUtil.set("kingscript.appcache.limit", "many");
			assertEquals(1000, LimiterIntConfigRegistry.getLimiterIntConfigValue("kingscript.appcache.limit"), "not an int: the default");
		} finally {
			ConfigurationUtil.set("kingscript.appcache.limit", null);
		}

		// A key that no registered config has reads -1 until its class is registered.
		assertEquals(-1, LimiterIntConfigRegistry.getLimiterIntConfigValue("test.limiter.script"));
		LimiterIntConfigRegistry.register(Settings.class);
		assertEquals(3, LimiterIntConfigRegistry.getLimiterIntConfigValue("test.limiter.script"));
	}

	@Test
	void emptyKeyIsRejected() {
		// An empty key throws a KDRateLimiterException, not a plain -1.
		KDRateLimiterException e = assertThrows(KDRateLimiterException.class,
				() -> LimiterIntConfigRegistry.getLimiterIntConfigValue(""));
		assertEquals("限流配置项的键不能为空。", e.getMessage());
	}
}
