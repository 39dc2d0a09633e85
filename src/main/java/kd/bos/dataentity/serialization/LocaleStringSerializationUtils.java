/*
 * Reads JSON through a cached ObjectMapper on which Object and Map targets get
 * LocaleStringDeserializer, so multilingual objects come back as LocaleStringWrapper. Each read
 * runs inside a trace span that records the content and target type when the span is realtime or
 * when a runtime error passes through. An IOException becomes a RuntimeException that carries
 * either the cause or only a fixed message, depending on a system property.
 */
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.sdk.annotation.SdkPublic;

/**
 * LocaleString序列化工具类
 * 统一配置 ObjectMapper，将 Object/Map 类型中的多语言字符串反序列化为 LocaleStringWrapper
 */
@SdkPublic
public final class LocaleStringSerializationUtils {
    private static final String SPAN_TYPE_SERIALIZATION = "LocaleStringSerializationUtils";
    private static final String SPAN_PARAM_CONTENT = "content";
    private static final String SPAN_PARAM_TYPE = "type";

    private static ObjectMapper getObjectMapper2() {
        // The mapper is taken from ThreadCache under this key; the loader builds and configures it
        // only when the cache has none.
        return ThreadCache.get("kd.bos.dataentity.localeStringSerialization.omap2", new CacheLoader<ObjectMapper>() {
            public ObjectMapper load() {
                ObjectMapper lomap2 = LocaleStringSerializationUtils.createStdObjectMapper();
                // NON_NULL affects only writing: null properties are left out when this mapper
                // serializes.
                lomap2.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                SimpleModule module = new SimpleModule("LocaleStringModule");
                module.setDeserializerModifier(new BeanDeserializerModifier() {
                    @Override
                    public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
                        // Classes other than Object and Map keep the deserializer Jackson built;
                        // for those two the result is replaced by a new LocaleStringDeserializer.
                        if (beanDesc.getBeanClass() != Object.class && beanDesc.getBeanClass() != Map.class) {
                            return deserializer;
                        }
                        return new LocaleStringDeserializer();
                    }
                });
                lomap2.registerModule(module);
                return lomap2;
            }
        });
    }

    private static ObjectMapper createStdObjectMapper() {
        ObjectMapper lomap = new ObjectMapper();
        // Unknown JSON properties on bean targets are ignored instead of failing the read.
        lomap.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return lomap;
    }

    /**
     * json string unserialize to object
     */
    public static <T> T fromJsonString(String content, Class<?> valueType) {
        EntityTraceSpan span = null;
        try {
            span = EntityTracer.create(SPAN_TYPE_SERIALIZATION, "fromJsonString",
                    EntityTraceHint.getHintDisLinkAPM());

            // Content and type are tagged here only for realtime spans; the RuntimeException
            // handler below tags them on failure regardless.
            if (span.isRealtime()) {
                span.addLocaleTag(SPAN_PARAM_CONTENT, content);
                span.addLocaleTag(SPAN_PARAM_TYPE, valueType == null ? "" : valueType.getName());
            }
            // The cast to T is unchecked. With valueType Object.class, a JSON object comes back as
            // a LinkedHashMap or a LocaleStringWrapper, and a JSON array as an ArrayList.
            return (T) getObjectMapper2().readValue(content, valueType);
        } catch (IOException e) {
            // In detail mode the IOException is kept as the cause; otherwise only the fixed
            // message is thrown and the parser error is not carried along.
            if (showDetailMsg()) {
                throw new RuntimeException(e);
            } else {
                throw new RuntimeException("Serialize.formJsonString error");
            }
        } catch (RuntimeException e) {
            // span is null when EntityTracer.create itself threw, so tagging is skipped and the
            // exception is rethrown unchanged.
            if (null != span) {
                span.addLocaleTag(SPAN_PARAM_CONTENT, content);
                span.addLocaleTag(SPAN_PARAM_TYPE, valueType == null ? "" : valueType.getName());
                span.throwException(e);
            }
            throw e;
        } finally {
            if (null != span) {
                span.close();
            }
        }
    }

    /**
     * 反序列化列表
     */
    private static List<?> fromJsonStringToList(String content, Class<?> itemType) {
        ObjectMapper lomap = getObjectMapper2();
        // Builds ArrayList<itemType> so that each element is read as itemType; with Object.class
        // each element goes through LocaleStringDeserializer.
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
            if (null != span) {
                span.addLocaleTag(SPAN_PARAM_CONTENT, content);
                span.addLocaleTag(SPAN_PARAM_TYPE, itemType == null ? "" : itemType.getName());
                span.throwException(e);
            }
            throw e;
        } finally {
            if (null != span) {
                span.close();
            }
        }
    }

    private static boolean showDetailMsg() {
        // Boolean.getBoolean is true only when this JVM system property equals "true", ignoring
        // case; an unset property means short messages.
        return Boolean.getBoolean("bos.serializeutil.showdetailerrmsg");
    }
}
