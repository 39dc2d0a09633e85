/*
 * Converts objects to and from JSON text with Jackson mappers kept in ThreadCache under fixed
 * keys, and to and from Java object-serialization bytes, Base64 text and comma-separated byte
 * lists. Every standard mapper shares the cached date format, which parses strings of up to 10
 * characters with the short pattern. JSON writes use the cached mappers unless an OperateOption
 * asks for GLang removal, custom date patterns or a time zone; then a fresh mapper is built for
 * that call only. Failures are rethrown as RuntimeException, with the cause only when the detail
 * property is set; the JSON read methods also report to a trace span.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * <pre>
 * 序列化/反序列化 json与byte相互转换工具类，基于jackson json
 * 时间类型默认序列化和反序列化为yyyy-MM-dd HH:mm:ss字符串
 * 功能：
 * 1.基本类型序列化为json字符串
 * 2.基本类型反序列化
 * 3.序列化为byte数据
 * 4.从byte数据反序列化为对象
 * </pre>
 * 
 */
@SdkPublic
public final class SerializationUtils {
	// 默认时间格式
	private static String defDateFmtStr = "yyyy-MM-dd HH:mm:ss";
	// 默认短时间格式
	private static String defShotDateFmtStr = "yyyy-MM-dd";

	/**
	 * Span type and tag names used when the JSON read methods record their input on a trace span.
	 */
	private static String SPAN_TYPE_SERIALIZATION = "SerializationUtils";
	private static String SPAN_PARAM_CONTENT = "content";
	private static String SPAN_PARAM_TYPE = "type";

	/**
	 * <p>线程内缓存的日期格式，长度不超过10的字符串按短日期格式解析
	 * @return
	 */
	private static SimpleDateFormat getDateFormat() {
		// SimpleDateFormat keeps mutable state, so one instance is loaded per cache entry and
		// reused rather than shared across the mappers of other entries.
		return ThreadCache.get("kd.bos.dataentity.serialization.sdf", new CacheLoader<SimpleDateFormat>() {
			@Override
			public SimpleDateFormat load() {
				return new SimpleDateFormat(defDateFmtStr) {
					private static final long serialVersionUID = 1L;
					private SimpleDateFormat shortSDF = new SimpleDateFormat(defShotDateFmtStr);

					@Override
					public Date parse(String source) throws ParseException {
						if (source == null)
							return null;
						// Only parsing switches patterns: a 10-character yyyy-MM-dd value goes to
						// shortSDF, a 19-character full value to the full pattern; formatting
						// always uses the full pattern.
						if (source.length() <= 10) {
							// 长度小于等于10的，按短日期格式解析
							return shortSDF.parse(source);
						}
						return super.parse(source);
					}

				};
			}
		});
	}

	/**
	 * 
	 * <pre> 
	 * 同getObjectMapper()方法，只是一点，对于对象类型的null值，输出jsonString时，不会包含该属性。比如Button1这个变量对应的值是null, 如果用getObjectMapper得到的json是：{"Button1": null, "__entity_attr__": "PageEntity.Property.CombAct.Button1"}
	 * 用getObjectMapper2()序列化后将是：{"__entity_attr__": "PageEntity.Property.CombAct.Button1"}</pre>
	 * @return
	 */
	public static ObjectMapper getObjectMapper2() {
		// A separate cache key from getObjectMapper, so enabling NON_NULL here never changes the
		// standard mapper.
		return ThreadCache.get("kd.bos.dataentity.serialization.omap2", new CacheLoader<ObjectMapper>() {
			@Override
			public ObjectMapper load() {
				ObjectMapper lomap2 = createStdObjectMapper();
				lomap2.setSerializationInclusion(JsonInclude.Include.NON_NULL);

				SimpleModule module = new SimpleModule("Map", new Version(1, 0, 0, "", "", ""));
				// Maps bypass NON_NULL: they are written through a second standard mapper, so a
				// map entry whose value is null is still output while null bean properties are
				// dropped.
				module.addSerializer(Map.class, new JsonSerializer<Map>() {
					private ObjectMapper std;

					@Override
					public void serialize(Map value, JsonGenerator jgen, SerializerProvider provider)
							throws IOException {
						ObjectMapper mapper = getStdObjectMapper();
						// Set on every call, but std is created once per serializer instance and
						// cached in the field.
						mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
						// The serializer comes from the inner mapper, but it writes with the outer
						// provider passed in.
						JsonSerializer<Object> ser = mapper.getSerializerProviderInstance()
								.findTypedValueSerializer(Map.class, true, null);
						ser.serialize(value, jgen, provider);
					}

					private ObjectMapper getStdObjectMapper() {
						if (std != null) {
							return std;
						}

						std = createStdObjectMapper();
						return std;
					}
				});
				lomap2.registerModule(module);

				return lomap2;
			}
		});
	}

	/** 
	 * <pre> 
	 * 默认对象值为null的属性，都会被输出。(jackson默认 !!)。</pre> 
	 * @return 
	 */
	private static ObjectMapper getObjectMapper() {
		return ThreadCache.get("kd.bos.dataentity.serialization.omap", new CacheLoader<ObjectMapper>() {
			@Override
			public ObjectMapper load() {
				return createStdObjectMapper();
			}
		});
	}

	private static ObjectMapper createStdObjectMapper() {
		ObjectMapper lomap = new ObjectMapper();
		// Each new mapper gets the same ThreadCache date format instance rather than a copy made
		// here.
		lomap.setDateFormat(getDateFormat());
		// 字段转对象时出现json字段名为目标对象的字段名中没有的，将被忽略
		lomap.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// 浮点数统一反序列化为BigDecimal
		lomap.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
		return lomap;
	}

	/**
	 * <pre> 
	 * 将json字符串反序列化为指定类型的对象。</pre>
	 * @param content
	 * @param valueType
	 * @return 
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String content, Class<?> valueType) {
		EntityTraceSpan span = null;
		try {
			span = EntityTracer.create(SPAN_TYPE_SERIALIZATION, "fromJsonString",
					EntityTraceHint.getHintDisLinkAPM());
			// Tags are added up front only for realtime spans; otherwise content is recorded only
			// when a RuntimeException occurs.
			if (span.isRealtime()) {
				span.addLocaleTag(SPAN_PARAM_CONTENT, content);
				span.addLocaleTag(SPAN_PARAM_TYPE, valueType == null ? "" : valueType.getName());
			}
			// Unchecked cast: a mismatch between T and valueType surfaces as ClassCastException in
			// the caller.
			return (T) getObjectMapper().readValue(content, valueType);
		} catch (IOException e) {
			// The RuntimeException thrown here leaves the try statement, so the next catch does
			// not see it; the span is then only closed, not tagged.
			if (showDetailMsg()) {
				throw new RuntimeException(e);
			} else {
				throw new RuntimeException("Serialize.formJsonString error");
			}
		} catch (RuntimeException e) {
			// For runtime failures the content and type are always tagged before the span records
			// the exception, which is then rethrown unchanged.
			if (span != null) {
				span.addLocaleTag(SPAN_PARAM_CONTENT, content);
				span.addLocaleTag(SPAN_PARAM_TYPE, valueType == null ? "" : valueType.getName());
				span.throwException(e);
			}
			throw e;
		} finally {
			// Runs on success and on every failure, so each created span is closed exactly once.
			if (span != null) {
				span.close();
			}
		}
	}

	/**
	 * <pre> 
	 * 把json字符串反序列化为list </pre>
	 * @param content
	 * @param itemType
	 * @return
	 */
	public static List<?> fromJsonStringToList(String content, Class<?> itemType) {
		ObjectMapper lomap = getObjectMapper();
		// Building ArrayList<itemType> makes Jackson convert each element to itemType instead of
		// leaving it as a map.
		JavaType valueType = lomap.getTypeFactory().constructParametricType(ArrayList.class, itemType);
		EntityTraceSpan span = null;
		try {
			span = EntityTracer.create(SPAN_TYPE_SERIALIZATION, "fromJsonStringToList",
					EntityTraceHint.getHintDisLinkAPM());
			return lomap.readValue(content, valueType);
		} catch (IOException e) {
			if (showDetailMsg()) {
				throw new RuntimeException(e);
			} else {
				throw new RuntimeException("Serialize.fromJsonStringToList err");
			}
		} catch (RuntimeException e) {
			if (span != null) {
				span.addLocaleTag(SPAN_PARAM_CONTENT, content);
				span.addLocaleTag(SPAN_PARAM_TYPE, itemType == null ? "" : itemType.getName());
				span.throwException(e);
			}
			throw e;
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	private static boolean showDetailMsg() {
		// Boolean.getBoolean reads a system property and is true only when it equals "true",
		// ignoring case; unset means the short messages.
		return Boolean.getBoolean("bos.serializeutil.showdetailerrmsg");
	}

	public static String toJsonString(Object o) {
		// Defaults to NON_NULL, so null bean properties are omitted.
		return toJsonString(o, true);
	}

	/**
	 * <p>
	 * 同getObjectMapper()方法
	 * 
	 * @param inclusionNON_NULL true if 对于对象类型的null值，输出jsonString时，不会包含该属性
	 * @param ignoreGL true if 忽略GLang
	 * </p>
	 * @return
	 */
	private static ObjectMapper createAloneObjectMapper(boolean inclusionNON_NULL, boolean ignoreGL) {
		// Not cached: per-call settings applied to this mapper never reach the shared thread
		// mappers.
		ObjectMapper lomap2 = createStdObjectMapper();
		if (inclusionNON_NULL) {
			lomap2.setSerializationInclusion(JsonInclude.Include.NON_NULL);

			SimpleModule module = new SimpleModule("Map", new Version(1, 0, 0, "", "", ""));
			module.addSerializer(Map.class, new JsonSerializer<Map>() {
				private ObjectMapper std;

				@Override
				public void serialize(Map value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
					ObjectMapper mapper = getStdObjectMapper();
					mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
					JsonSerializer<Object> ser = mapper.getSerializerProviderInstance()
							.findTypedValueSerializer(Map.class, true, null);
					ser.serialize(value, jgen, provider);
				}

				private ObjectMapper getStdObjectMapper() {
					if (std != null) {
						return std;
					}

					std = createStdObjectMapper();
					return std;
				}
			});
			lomap2.registerModule(module);
		}
		if (ignoreGL) {
			SimpleModule module = new SimpleModule("ILocaleString", new Version(1, 0, 0, "", "", ""));
			module.addSerializer(ILocaleString.class, new JsonSerializer<ILocaleString>() {
				@Override
				public void serialize(ILocaleString obj, JsonGenerator jgen, SerializerProvider provider)
						throws IOException {
					// A null ILocaleString is written as an empty object {} rather than null.
					jgen.writeStartObject();
					if (obj == null) {
						jgen.writeEndObject();
						return;
					}
					for (Map.Entry<String, String> it : obj.entrySet()) {
						// Entries keyed GLang or with a null key are skipped, so
						// {"zh_CN":"A","GLang":"B"} is written as {"zh_CN":"A"}.
						if (!"GLang".equals(it.getKey()) && it.getKey() != null) {
							jgen.writeFieldName(it.getKey());
							jgen.writeObject(it.getValue());
						}
					}
					jgen.writeEndObject();
				}
			});
			lomap2.registerModule(module);
		}
		return lomap2;
	}

	/**
	 * <p>
	 * 同toJsonString(obj,bool)
	 * 
	 * @param option:
	 * 		ignoreGL:是否忽略属性GLang;
	 * 		datesdf:日期型数据的格式，默认yyyy-MM-dd HH:mm:ss;
	 * 		dateshortsdf:短日期型数据的格式，默认value=yyyy-MM-dd;
	 * 		timeZoneId:时区标识，默认为空
	 *  </p>
	 * @return
	 */
	public static String toJsonString(Object o, boolean inclusionNON_NULL, OperateOption option) {
		String result = null;
		RefObject<String> opValue = new RefObject<String>();
		// createAloneClient becomes true only when ignoreGL is true or one of the other three
		// options holds a non-blank value; a present but blank value does not trigger it by
		// itself.
		boolean createAloneClient = false, ignoreGL = false;
		// opValue is reused across lookups; each successful lookup overwrites its value.
		if (option.tryGetVariableValue("ignoreGL", opValue)) {
			ignoreGL = Boolean.parseBoolean(opValue.getValue());
			createAloneClient = ignoreGL;
		}
		String dateFmtStr = defDateFmtStr;
		if (option.tryGetVariableValue("datesdf", opValue)) {
			dateFmtStr = opValue.getValue();
			createAloneClient = createAloneClient || StringUtils.isNotBlank(dateFmtStr);
		}
		String shortDateFmtStr = defShotDateFmtStr;
		if (option.tryGetVariableValue("dateshortsdf", opValue)) {
			shortDateFmtStr = opValue.getValue();
			createAloneClient = createAloneClient || StringUtils.isNotBlank(shortDateFmtStr);
		}
		String zoneId = "";
		if (option.tryGetVariableValue("timeZoneId", opValue)) {
			zoneId = opValue.getValue();
			createAloneClient = createAloneClient || StringUtils.isNotBlank(zoneId);
		}
		ObjectMapper om;
		if (createAloneClient) {
			om = createAloneObjectMapper(inclusionNON_NULL, ignoreGL);
			final SimpleDateFormat aloneShortSDF = new SimpleDateFormat(shortDateFmtStr);
			// Same short/full parse switch as the cached format, but built from the caller's
			// patterns.
			SimpleDateFormat aloneSdf = new SimpleDateFormat(dateFmtStr) {
				private static final long serialVersionUID = 1L;

				@Override
				public Date parse(String source) throws ParseException {
					if (source == null)
						return null;
					if (source.length() <= 10) {
						// 长度小于等于10的，按短日期格式解析
						return aloneShortSDF.parse(source);
					}
					return super.parse(source);
				}

			};
			// The time zone goes on both formats so short and full parsing agree;
			// TimeZone.getTimeZone falls back to GMT for an unrecognised id.
			if (StringUtils.isNotBlank(zoneId)) {
				TimeZone tz = TimeZone.getTimeZone(zoneId);
				aloneSdf.setTimeZone(tz);
				aloneShortSDF.setTimeZone(tz);
			}
			// Replaces the shared date format on this fresh mapper only.
			om.setDateFormat(aloneSdf);
		} else if (inclusionNON_NULL) {
			om = getObjectMapper2();
		} else {
			om = getObjectMapper();
		}
		// Both settings are read with blank defaults and passed on only when both are non-blank,
		// as writer attributes that serializers can read from their provider.
		String locale_enableDefLang = option.getVariableValue("applyDefLangIfEmpty", ""),
				locale_defKey = option.getVariableValue("defLangKey", "");
		try {
			if (StringUtils.isNotBlank(locale_enableDefLang) && StringUtils.isNotBlank(locale_defKey)) {
				ObjectWriter writer = om.writer()
						.withAttribute("applyDefLangIfEmpty", locale_enableDefLang)
						.withAttribute("defLangKey", locale_defKey);
				result = writer.writeValueAsString(o);
			} else {
				result = om.writeValueAsString(o);
			}
			return result;
		} catch (Exception e) {
			if (showDetailMsg()) {
				throw new RuntimeException(e);
			} else {
				throw new RuntimeException("Serialize.toJsonString err");
			}
		}
	}

	public static String toJsonString(Object o, boolean inclusionNON_NULL) {
		// Uses a newly created OperateOption with no variables set here, so the cached mappers are
		// chosen.
		return toJsonString(o, inclusionNON_NULL, OperateOption.create());
	}

	public static String intArrayToString(byte[] array) {
		// Null or empty input returns null, not an empty string.
		if (array == null || array.length == 0) {
			return null;
		}
		// Capacity assumes about three characters per byte including the comma.
		StringBuilder sb = new StringBuilder(array.length * 3);
		for (int i = 0; i < array.length; i++) {
			if (i != 0) {
				sb.append(",");
			}
			// Bytes are signed, so {1,-2,127} becomes "1,-2,127".
			sb.append(array[i]);
		}
		return sb.toString();
	}

	public static byte[] stringToIntArray(String arrayString) {
		if (StringUtils.isEmpty(arrayString)) {
			return null;
		}
		ArrayList<Byte> list = new ArrayList<>(Math.max(arrayString.length() / 3, 1));
		// The -1 limit keeps trailing empty items: "1,2," yields an empty item and Byte.parseByte
		// throws NumberFormatException, as it does for values outside -128..127; these are not
		// caught.
		for (String item : arrayString.split("[,]", -1)) {
			list.add(Byte.parseByte(item));
		}
		byte[] rets = new byte[list.size()];
		for (int i = 0; i < list.size(); i++) {
			rets[i] = list.get(i);
		}
		return rets;
	}

	public static byte[] toByte(Object o) {
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		try {
			// 序列化对象
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			// o and everything it reaches must be Serializable, otherwise NotSerializableException
			// is wrapped by the catch below.
			oos.writeObject(o);
			// 返回字节数组
			return baos.toByteArray();
		} catch (Exception e) {
			if (showDetailMsg()) {
				throw new RuntimeException(e);
			} else {
				throw new RuntimeException("Serialize.toByte err");
			}
		}
	}

	public static Object fromByte(byte[] bytes) {
		ByteArrayInputStream bais = null;
		try {
			// 把对象转成流对象
			bais = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bais);
			// 返回 反序列化对象
			return ois.readObject();
		} catch (Exception e) {
			if (showDetailMsg()) {
				throw new RuntimeException(e);
			} else {
				throw new RuntimeException("Serialize.fromByte err");
			}
		}

	}

	public static String serializeToBase64(Object o) {
		// Standard Base64 alphabet with padding; the inverse is deSerializeFromBase64.
		return Base64.getEncoder().encodeToString(toByte(o));
	}

	public static <T> T deSerializeFromBase64(String base64String) {
		// Unchecked cast: the caller's T must match the type that was serialized.
		return (T) fromByte(Base64.getDecoder().decode(base64String));
	}

	public static String toJSONStringForTS(Object obj) {
		// Uses fastjson, not Jackson, so none of the date, NON_NULL or BigDecimal settings above
		// apply here.
		return JSON.toJSONString(obj);
	}

	public static String serializeToBase64ForTS(Object obj) {
		String json = toJSONStringForTS(obj);
		// The JSON text itself is Java-serialized and then Base64 encoded, so
		// deSerializeFromBase64 returns a String that must then be parsed as JSON.
		return serializeToBase64(json);
	}
}
