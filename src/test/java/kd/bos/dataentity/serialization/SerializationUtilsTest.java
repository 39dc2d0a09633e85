/*
 * Tests the static helpers of SerializationUtils and LocaleStringSerializationUtils. These convert
 * objects to and from JSON text, bytes and Base64, and turn locale-text-shaped JSON into
 * LocaleStringWrapper objects. Options built with option() select date patterns, time zone and
 * language handling. Lang and the detail-message system property are global state read by the code
 * under test, so reset() clears both after every test.
 */
package kd.bos.dataentity.serialization;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.lang.Lang;

class SerializationUtilsTest {

	public static class Bean {
		public Date day;
		public Date time;
		/**
		 * Amount is typed Object so the test shows which number class the JSON reader produces.
		 */
		public Object amount;
		public String memo;
	}

	@AfterEach
	void reset() {
		Lang.set(null);
		System.clearProperty("bos.serializeutil.showdetailerrmsg");
	}

	/**
	 * The arguments are name/value pairs. An odd count indexes past the end of the array and
	 * throws.
	 */
	private static OperateOption option(String... nameValues) {
		OperateOption option = OperateOption.create();
		for (int i = 0; i < nameValues.length; i += 2) {
			option.setVariableValue(nameValues[i], nameValues[i + 1]);
		}
		return option;
	}

	@Test
	void jsonTextOfObjectsAndBack() throws Exception {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("a", null);
		map.put("b", 1);
		Bean bean = new Bean();
		bean.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05");
		// With false as the second argument, null fields are written. Dates use the yyyy-MM-dd
		// HH:mm:ss pattern.
		assertEquals("{\"day\":null,\"time\":\"2024-01-02 03:04:05\",\"amount\":null,\"memo\":null}",
				SerializationUtils.toJsonString(bean, false));
		// without nulls, but a map keeps its null entries
		assertEquals("{\"time\":\"2024-01-02 03:04:05\"}", SerializationUtils.toJsonString(bean));
		assertEquals("{\"a\":null,\"b\":1}", SerializationUtils.toJsonString(map));

		// The unknown field x is ignored and a date-only string still parses. The decimal 1.50
		// lands in the Object field as a BigDecimal that keeps its scale.
		Bean read = SerializationUtils.fromJsonString("{\"day\":\"2024-01-02\",\"time\":\"2024-01-02 03:04:05\",\"amount\":1.50,\"x\":1}", Bean.class);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-02"), read.day);
		assertEquals(bean.time, read.time);
		assertEquals(new BigDecimal("1.50"), read.amount);
		List<?> list = SerializationUtils.fromJsonStringToList("[{\"memo\":\"m\"},{\"amount\":2.5}]", Bean.class);
		assertEquals("m", ((Bean) list.get(0)).memo);
		assertEquals(new BigDecimal("2.5"), ((Bean) list.get(1)).amount);
	}

	@Test
	void optionsChooseDateFormatsTimeZoneAndGLang() {
		DynamicObjectType dt = new DynamicObjectType("doc");
		dt.registerProperty(new DynamicLocaleProperty("name"));
		ILocaleString ls = (ILocaleString) new DynamicObject(dt).get("name");
		ls.setItem("zh_CN", "中");
		ls.setItem("GLang", "g");
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("time", new Date(0));
		map.put("ls", ls);
		// ignoreGL drops the GLang entry, datesdf sets the pattern, and timeZoneId UTC formats the
		// epoch as hour 00.
		assertEquals("{\"time\":\"1970/01/01 00\",\"ls\":{\"zh_CN\":\"中\"}}", SerializationUtils.toJsonString(map, true,
				option("ignoreGL", "true", "datesdf", "yyyy/MM/dd HH", "timeZoneId", "UTC")));
		// Under Asia/Shanghai the same epoch becomes 08:00:00, eight hours ahead. Without ignoreGL
		// the GLang entry stays.
		assertEquals("{\"time\":\"1970-01-01 08:00:00\",\"ls\":{\"GLang\":\"g\",\"zh_CN\":\"中\"}}",
				SerializationUtils.toJsonString(map, true, option("timeZoneId", "Asia/Shanghai")));
	}

	@Test
	void bytesBase64AndIntArrays() {
		byte[] bytes = SerializationUtils.toByte(new ArrayList<>(List.of("a", 1)));
		// The list round-trips through toByte and fromByte with its element types intact.
		assertEquals(List.of("a", 1), SerializationUtils.fromByte(bytes));
		assertEquals(new LocaleString("zh_CN", "中"), SerializationUtils.deSerializeFromBase64(
				SerializationUtils.serializeToBase64(new LocaleString("zh_CN", "中"))));
		assertEquals("{\"k\":[1,2]}", SerializationUtils.toJSONStringForTS(Map.of("k", List.of(1, 2))));
		assertEquals("{\"k\":1}", SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64ForTS(Map.of("k", 1))));

		// Bytes are written as signed decimals joined by commas. Both an empty array and an empty
		// string give null.
		assertEquals("1,-2,127", SerializationUtils.intArrayToString(new byte[] { 1, -2, 127 }));
		assertArrayEquals(new byte[] { 1, -2, 127 }, SerializationUtils.stringToIntArray("1,-2,127"));
		assertNull(SerializationUtils.intArrayToString(new byte[0]));
		assertNull(SerializationUtils.stringToIntArray(""));
	}

	@Test
	void errorsAreShortUnlessDetailIsAskedAndFailuresAreTraced() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> SerializationUtils.fromJsonString("{bad", Map.class));
		// Without the system property, only a short message is thrown and the cause is dropped.
		assertEquals("Serialize.formJsonString error", e.getMessage());
		assertNull(e.getCause());
		assertEquals("Serialize.fromByte err", assertThrows(RuntimeException.class,
				() -> SerializationUtils.fromByte(new byte[] { 1 })).getMessage());
		// Setting this property makes the thrown exception keep the parser's IOException as its
		// cause.
		System.setProperty("bos.serializeutil.showdetailerrmsg", "true");
		e = assertThrows(RuntimeException.class, () -> SerializationUtils.fromJsonStringToList("[", Map.class));
		assertTrue(e.getCause() instanceof java.io.IOException);

		List<String> logged = new ArrayList<>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				logged.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		// The failure is logged through the EntityTraceSpan logger. The appender is removed in
		// finally so later tests do not feed the list.
		Logger logger = Logger.getLogger(EntityTraceSpan.class);
		logger.addAppender(appender);
		try {
			assertThrows(IllegalArgumentException.class, () -> SerializationUtils.fromJsonString(null, Map.class));
		} finally {
			logger.removeAppender(appender);
		}
		// A null input throws IllegalArgumentException and logs one entry naming the method and
		// the requested type.
		assertEquals(1, logged.size());
		assertTrue(logged.get(0).startsWith("SerializationUtils.fromJsonString"), logged.get(0));
		assertTrue(logged.get(0).contains("type=java.util.Map"), logged.get(0));
	}

	@Test
	void localeStringShapedJsonBecomesWrappersAtAnyDepth() {
		// Objects marked with _type_ LocaleString, or with a resId and language text, become
		// wrappers at any depth. Other objects stay plain maps.
		Map<String, Object> map = LocaleStringSerializationUtils.fromJsonString("{\"a\":{\"_type_\":\"LocaleString\",\"zh_CN\":\"中\"},"
				+ "\"b\":[{\"resId\":\"form.caption\",\"en_US\":\"E\"},{\"resId\":\"r\",\"name\":\"n\"}],\"c\":{\"x\":1}}", Map.class);
		LocaleStringWrapper a = (LocaleStringWrapper) map.get("a");
		assertEquals("中", a.get("zh_CN"));
		// The _type_ marker is consumed and not kept as an entry.
		assertFalse(a.containsKey("_type_"));
		LocaleStringWrapper b = (LocaleStringWrapper) ((List<?>) map.get("b")).get(0);
		// A resId of "form.caption" is split at the dot into resource name "form" and resource id
		// "caption".
		assertEquals("form", b.getLocaleString().getResName());
		assertEquals("caption", b.getLocaleString().getResourceId());
		assertEquals(Map.of("resId", "r", "name", "n"), ((List<?>) map.get("b")).get(1));
		assertEquals(Map.of("x", 1), map.get("c"));
		assertTrue(LocaleStringSerializationUtils.fromJsonString("{\"resId\":\"r\",\"zh\":\"z\"}", Object.class) instanceof LocaleStringWrapper);
		// data with values other than text stays a plain map
		assertEquals(Map.of("resId", "r", "id", 5, "tags", List.of("t")),
				LocaleStringSerializationUtils.fromJsonString("{\"resId\":\"r\",\"id\":5,\"tags\":[\"t\"]}", Object.class));
	}

	@Test
	void computeIfAbsentFillsTheSeededChineseEntry() {
		LocaleStringWrapper w = new LocaleStringWrapper();
		// computeIfAbsent returns the computed text, and the wrapper then holds exactly this one
		// entry.
		assertEquals("中", w.computeIfAbsent("zh_CN", k -> "中"));
		StringBuilder seen = new StringBuilder();
		w.forEach((k, v) -> seen.append(k).append('=').append(v));
		assertEquals("zh_CN=中", seen.toString());
	}

	@Test
	void wrappersWriteResIdAndLanguagesWithJacksonAndFastjson() {
		LocaleStringWrapper w = LocaleStringSerializationUtils.fromJsonString(
				"{\"resId\":\"form.caption\",\"zh_CN\":\"中\",\"ja_JP\":null,\"en_US\":null}", Object.class);
		// On this path, languages with null text are not written.
		assertEquals("{\"resId\":\"form.caption\",\"zh_CN\":\"中\"}", SerializationUtils.toJsonString(w));
		// the current language is empty: the default language's text is written under it
		Lang.set(Lang.ja_JP);
		// With ja_JP current and empty, applyDefLangIfEmpty with defLangKey en_US writes the value
		// shown under ja_JP.
		assertEquals("{\"resId\":\"form.caption\",\"zh_CN\":\"中\",\"ja_JP\":\"form/caption\"}", SerializationUtils.toJsonString(w,
				true, option("applyDefLangIfEmpty", "true", "defLangKey", "en_US")));

		// fastjson finds the wrapper's writer through META-INF/services
		assertEquals("{\"resId\":\"form.caption\",\"zh_CN\":\"中\",\"ja_JP\":null,\"en_US\":null}", JSON.toJSONString(w));
	}
}
