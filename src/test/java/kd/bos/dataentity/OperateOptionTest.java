/*
 * Tests several entity helpers: operation option variables with case-insensitive keys, a merged
 * option layered over a base, list synchronization, ObjectConverter's conversions and the expiring
 * cache map. Each test builds its input in place and checks results only through the public API.
 */
package kd.bos.dataentity;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.ORMBusinessException;
import kd.bos.dataentity.resource.cache.map.SimpleExpiringMap;

class OperateOptionTest {

	@Test
	void optionKeepsVariablesIgnoringCase() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("Mode", "fast");
		assertEquals("fast", option.getVariableValue("mode", "slow"));
		assertEquals("slow", option.getVariableValue("other", "slow"));
		RefObject<String> value = new RefObject<>();
		assertTrue(option.tryGetVariableValue("MODE", value));
		assertEquals("fast", value.getValue());
		// A blank key finds nothing.
		assertFalse(option.tryGetVariableValue(" ", value));

		OperateOption copy = option.copy();
		copy.setVariableValue("mode", "copy");
		// The copy is independent: changing it leaves the original's value as it was.
		assertEquals("fast", option.getVariableValue("mode", null));
		OperateOption other = OperateOption.create();
		other.setVariableValue("mode", "other");
		other.setVariableValue("extra", "1");
		option.mergeValue(other);
		// Merging keeps values already present and adds only the keys the option lacks.
		assertEquals("fast", option.getVariableValue("mode", null));
		assertEquals("1", option.getVariableValue("extra", null));
		assertTrue(option.removeVariable("EXTRA"));
		assertFalse(option.containsVariable("extra"));
		assertThrows(ORMArgInvalidException.class, () -> option.setVariableValue("", "x"));
	}

	@Test
	void mergedOptionReadsBothWritesCurrent() {
		OperateOption current = OperateOption.create();
		OperateOption base = OperateOption.create();
		base.setVariableValue("a", "base");
		current.setVariableValue("b", "current");
		MergedOperateOption merged = new MergedOperateOption(current, base);
		assertEquals("base", merged.getVariableValue("a", null));
		// Reads see both layers: a comes from base, b from current.
		assertEquals(2, merged.getVariables().size());
		merged.setVariableValue("a", "mine");
		assertEquals("mine", merged.getVariableValue("a", null));
		// Writes go only to the current layer, so base stays untouched.
		assertEquals("base", base.getVariableValue("a", null));
		assertTrue(merged.removeVariable("a"));
		// Removing drops the current override, and base shows through again.
		assertEquals("base", merged.getVariableValue("a", null));
		assertThrows(ORMBusinessException.class, merged::copy);
	}

	private static List<String> sync(List<String> source, List<String> target, boolean updateCreated, List<String> log) {
		// Items match ignoring case; create lower-cases new items and returns null for names
		// starting with skip, so those are not added.
		ListSync.Sync(source, target, new DefaultSyncFunction<String, String>() {
			@Override
			public boolean equals(String s, String t) {
				return s.equalsIgnoreCase(t);
			}

			@Override
			public void update(String s, String t) {
				log.add("update " + t);
			}

			@Override
			public String create(String s) {
				return s.startsWith("skip") ? null : s.toLowerCase();
			}
		}, updateCreated);
		return target;
	}

	@Test
	void listSyncUpdatesCreatesAndRemoves() {
		List<String> log = new ArrayList<>();
		// Trace: A matches a and is updated, C is created as c, skip creates nothing, and b and d,
		// which match no source, are removed.
		List<String> target = sync(List.of("A", "C", "skip"), new ArrayList<>(Arrays.asList("a", "b", "d")), true, log);
		assertEquals(List.of("a", "c"), target);
		// With updateCreated true, the newly created c is updated too.
		assertEquals(List.of("update a", "update c"), log);
		log.clear();
		// With updateCreated false, a created item gets no update call.
		sync(List.of("E"), new ArrayList<>(), false, log);
		assertTrue(log.isEmpty());
	}

	@Test
	void objectConverterConvertsEveryRegisteredType() {
		assertEquals(12L, ObjectConverter.convert("12", Long.class));
		// 3.9 becomes 3, dropping the fraction.
		assertEquals(3, ObjectConverter.convert(3.9, Integer.class));
		assertEquals(Boolean.TRUE, ObjectConverter.convert(1, Boolean.class));
		assertEquals(new BigDecimal("1.5"), ObjectConverter.convert("1.5", BigDecimal.class));
		assertEquals("7", ObjectConverter.convert(7, String.class));
		// A long converts to a Date as epoch milliseconds.
		assertEquals(new Date(5), ObjectConverter.convert(5L, Date.class));
		assertNotNull(ObjectConverter.convert("2020-01-02 03:04:05", Date.class));
		// The third argument decides whether null stays null or becomes the type's zero value.
		assertEquals(0L, ObjectConverter.convert(null, Long.class, false));
		assertNull(ObjectConverter.convert(null, Long.class, true));
		// A slash-separated date is rejected.
		assertThrows(RuntimeException.class, () -> ObjectConverter.convert("2020/01/02", Date.class));
		// Empty text throws rather than becoming zero.
		assertThrows(RuntimeException.class, () -> ObjectConverter.convert("", BigDecimal.class, false));
	}

	@Test
	void expiringMapDropsEntriesAfterTheirTime() throws InterruptedException {
		// The sleep below outlasts the 50 given here, so both entries expire.
		SimpleExpiringMap<String, String> map = new SimpleExpiringMap<>(50);
		AtomicInteger calls = new AtomicInteger();
		assertEquals("v", map.computeIfAbsent("k", k -> {
			calls.incrementAndGet();
			return "v";
		}));
		// A present key keeps its value, and the function is not called.
		assertEquals("v", map.computeIfAbsent("k", k -> "other"));
		assertEquals(1, calls.get());
		map.put("p", "q");
		assertEquals(2, map.size());
		Thread.sleep(80);
		assertNull(map.get("p"));
		// Expired entries no longer count in size.
		assertEquals(0, map.size());
	}
}
