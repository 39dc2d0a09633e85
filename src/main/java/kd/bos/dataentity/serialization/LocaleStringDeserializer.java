/*
 * Turns a JSON value into plain Java values (maps, lists, strings, numbers, booleans), but wraps
 * any JSON object that looks like a multilingual string in a LocaleStringWrapper. deserialize
 * reads the whole value as a tree and hands it to deserializeNode, which dispatches by node type.
 * convertToLinkedHashMap and convertArray recurse and apply the same LocaleString check to every
 * nested object, so a match is found at any depth. createLocaleStringWrapper builds the
 * LocaleString from text fields, splits resId at its first dot, and attaches a resource provider
 * from a factory looked up once through ServiceLoader when the class loads.
 */
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.dataentity.entity.IMetadataResourceProvider;
import kd.bos.dataentity.entity.LocaleString;

/**
 * LocaleString 专用的自定义反序列化器
 * 核心功能：将包含 LocaleString 特征的 JSON 对象反序列化为 LocaleStringWrapper 对象
 * 适用场景：当目标字段类型为 Object 或 Map 时，自动识别 LocaleString 并转换为强类型对象
 */
public class LocaleStringDeserializer extends JsonDeserializer<Object> {

    // 提供元数据资源解析能力的工厂
    private static final IMetaResourceFactory META_RESOURCE_FACTORY = initMetaResourceFactory();

    /**
     * Reads the entire current value into a tree before converting, because the LocaleString check
     * needs all field names and values of an object before it can choose between a wrapper and a
     * map.
     */
    @Override
    public Object deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
        // 1. 读取当前 JSON 节点树
        JsonNode node = parser.getCodec().readTree(parser);
        // 2. 根节点分发处理
        return deserializeNode(node);
    }

    /**
     * 根据节点类型分发处理逻辑
     */
    private Object deserializeNode(JsonNode node) {
        // The scalar branches here match those in convertToLinkedHashMap and convertArray, so a
        // change to one conversion rule has to be made in all three places.
        switch (node.getNodeType()) {
            case OBJECT:
                // 关键判断：如果对象特征符合 LocaleString，则包装为 LocaleStringWrapper
                if (shouldTreatAsLocaleString(node)) {
                    return createLocaleStringWrapper(node);
                }
                // 否则作为普通 Map 处理（递归转换值）
                return convertToLinkedHashMap(node);
            case ARRAY:
                // 递归处理数组元素
                return convertArray(node);
            case STRING:
                return node.asText();
            case NUMBER:
                // numberValue keeps the numeric type Jackson parsed, such as Integer for 5, rather
                // than forcing every number into one type.
                return node.numberValue();
            case BOOLEAN:
                return node.booleanValue();
            case NULL:
                return null;
            case BINARY:
                try {
                    return node.binaryValue();
                } catch (IOException e) {
                    // A binary node whose bytes cannot be read becomes an empty array instead of
                    // failing the whole read.
                    return new byte[0];
                }
            case MISSING:
                return null;
            case POJO:
                try {
                    // Any exception while reading the embedded value falls back to the node's own
                    // string form.
                    return node.requireNonNull().asText();
                } catch (Exception e) {
                    return node.toString();
                }
            default:
                return node.toString();
        }
    }
    /**
     * 判断一个 JSON 节点是否符合 LocaleString 的数据特征
     * 特征1：显式包含 _type_: "LocaleString"
     * 特征2：包含 resId 字段，且其他字段名符合语言代码格式（如 zh_CN, en, default, fallback）
     */
    private boolean shouldTreatAsLocaleString(JsonNode node) {
        // Returns false for non-objects, so the check can be called on any node.
        if (!node.isObject()) {
            return false;
        }

        // 特征1：检查 _type_ 字段
        if (node.has("_type_")) {
            // A _type_ with any other value does not end the check, because the resId rule below
            // may still match.
            if ("LocaleString".equals(node.get("_type_").asText())) {
                return true;
            }
        }

        // 特征2：检查 resId 和语言代码字段
        if (node.has("resId")) {
            // A value that is neither text nor null would be lost in the wrapper, so such an
            // object stays a plain map: {"resId":"x","id":5} is not a LocaleString.
            for (JsonNode value : node) {
                if (!value.isTextual() && !value.isNull()) {
                    return false;
                }
            }
            // Otherwise one matching field name is enough. "resId" itself never matches, but any
            // two-letter lowercase key does. So {"resId":"x","id":"5"} is treated as a
            // LocaleString, and {"resId":"x","name":"a"} is not.
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                // 匹配语言代码格式 (如 zh_CN, en_US) 或 ISO 639-1 代码 (如 zh, en)
                // 以及特殊关键字 default 和 fallback
                if (fieldName.matches("[a-z]{2}_[A-Z]{2}") ||
                        fieldName.matches("[a-z]{2}") ||
                        fieldName.equals("default") ||
                        fieldName.equals("fallback")) {
                    return true;
                }
            }
        }

        // Reached when there is no _type_ marker and no resId, or no key matched, so {"zh_CN":"a"}
        // without resId stays a plain map.
        return false;
    }

    /**
     * 手动构造 LocaleStringWrapper 对象
     * 核心逻辑：解析 JSON 字段 -> 映射到 LocaleString -> 包装为 Wrapper
     */
    private Object createLocaleStringWrapper(JsonNode node) {
        // Kept in the order the JSON fields appear, so the map passed to fromMap lists languages
        // in document order.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        String resourceId = null;
        String resName = null;

        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            String fieldName = entry.getKey();
            JsonNode fieldValue = entry.getValue();

            switch (fieldName) {
                case "_type_":
                    // 跳过类型标识字段，不放入值列表
                    break;
                case "resId":
                    // A resId that is not text, such as a number or null, is ignored and no
                    // resource id is set.
                    if (fieldValue.isTextual()) {
                        resourceId = fieldValue.asText();
                        // 处理带命名空间的资源ID (如 Demo.onlyhyperlink -> Demo, onlyhyperlink)
                        String[] resSegments = resourceId.split("\\.", 2);
                        if (resSegments.length == 2) {
                            resName = resSegments[0];
                            resourceId = resSegments[1];
                        }
                    }
                    break;
                default:
                    // 只保留字符串值和 null 值，跳过其他复杂类型
                    if (fieldValue.isTextual()) {
                        // Keys other than language codes are also kept when their value is text,
                        // such as "id" in {"resId":"x","id":"5"}; only values that are neither
                        // text nor null are dropped, which can happen when _type_ alone made the
                        // object match.
                        values.put(fieldName, fieldValue.asText());
                    } else if (fieldValue.isNull()) {
                        values.put(fieldName, null);
                    }
                    break;
            }
        }
        LocaleString localeString = LocaleString.fromMap(values);
        // 回填资源信息，确保对象具备完整的多语言能力
        if (resourceId != null) {
            localeString.setResourceId(resourceId);
            localeString.setResourceProvider(getMetaResourceProvider());
        }
        if (resName != null) {
            localeString.setResName(resName);
        }
        // 包装并返回
        return new LocaleStringWrapper(localeString);
    }

    // ==================== 辅助工具方法 ====================

    private static IMetaResourceFactory initMetaResourceFactory() {
        IMetaResourceFactory factory = null;
        // Runs once to initialise META_RESOURCE_FACTORY. The first registered implementation is
        // used, and the factory stays null when none is registered.
        ServiceLoader<IMetaResourceFactory> serviceLoader = ServiceLoader.load(IMetaResourceFactory.class);
        Iterator<IMetaResourceFactory> iterator = serviceLoader.iterator();
        if (iterator.hasNext()) {
            factory = iterator.next();
        }
        return factory;
    }

    private static IMetadataResourceProvider getMetaResourceProvider() {
        if (META_RESOURCE_FACTORY != null) {
            return META_RESOURCE_FACTORY.getProvider();
        }
        return null;
    }

    /**
     * 将 JsonNode 递归转换为 LinkedHashMap
     * 注意：嵌套对象若符合 LocaleString 特征，仍会被包装为 LocaleStringWrapper
     */
    private LinkedHashMap<String, Object> convertToLinkedHashMap(JsonNode node) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            String fieldName = entry.getKey();
            JsonNode fieldValue = entry.getValue();

            switch (fieldValue.getNodeType()) {
                case OBJECT:
                    if (shouldTreatAsLocaleString(fieldValue)) {
                        result.put(fieldName, createLocaleStringWrapper(fieldValue));
                    } else {
                        result.put(fieldName, convertToLinkedHashMap(fieldValue));
                    }
                    break;
                case ARRAY:
                    result.put(fieldName, convertArray(fieldValue));
                    break;
                case STRING:
                    result.put(fieldName, fieldValue.asText());
                    break;
                case NUMBER:
                    result.put(fieldName, fieldValue.numberValue());
                    break;
                case BOOLEAN:
                    result.put(fieldName, fieldValue.booleanValue());
                    break;
                case NULL:
                    // A JSON null keeps its key with a null value, so the map has the same keys as
                    // the JSON object.
                    result.put(fieldName, null);
                    break;
                case BINARY:
                    try {
                        result.put(fieldName, fieldValue.binaryValue());
                    } catch (IOException e) {
                        result.put(fieldName, new byte[0]);
                    }
                    break;
                case MISSING:
                    result.put(fieldName, null);
                    break;
                case POJO:
                    try {
                        result.put(fieldName, fieldValue.requireNonNull().asText());
                    } catch (Exception e) {
                        result.put(fieldName, fieldValue.toString());
                    }
                    break;
                default:
                    result.put(fieldName, fieldValue.toString());
                    break;
            }
        }
        return result;
    }

    /**
     * 递归处理数组类型的JsonNode
     */
    private Object convertArray(JsonNode arrayNode) {
        // Elements follow the same rules as map fields; a JSON null adds a null entry, so
        // positions in the list match the array.
        ArrayList<Object> list = new ArrayList<>();
        for (JsonNode element : arrayNode) {
            switch (element.getNodeType()) {
                case OBJECT:
                    if (shouldTreatAsLocaleString(element)) {
                        list.add(createLocaleStringWrapper(element));
                    } else {
                        list.add(convertToLinkedHashMap(element));
                    }
                    break;
                case ARRAY:
                    list.add(convertArray(element));
                    break;
                case STRING:
                    list.add(element.asText());
                    break;
                case NUMBER:
                    list.add(element.numberValue());
                    break;
                case BOOLEAN:
                    list.add(element.booleanValue());
                    break;
                case NULL:
                    list.add(null);
                    break;
                case BINARY:
                    try {
                        list.add(element.binaryValue());
                    } catch (IOException e) {
                        list.add(new byte[0]);
                    }
                    break;
                case MISSING:
                    list.add(null);
                    break;
                case POJO:
                    try {
                        list.add(element.requireNonNull().asText());
                    } catch (Exception e) {
                        list.add(element.toString());
                    }
                    break;
                default:
                    list.add(element.toString());
                    break;
            }
        }
        return list;
    }
}
