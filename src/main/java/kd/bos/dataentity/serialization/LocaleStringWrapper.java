/*
 * A LinkedHashMap facade over a LocaleString that holds data in two places. The LocaleString
 * answers reads such as get, size, containsKey and getOrDefault, while the inherited map backs
 * iteration through keySet, values, forEach and entrySet. Mutators write to the LocaleString first
 * and then mirror the change into the inherited map, in several cases only when the LocaleString
 * reports a change. The constructor seeds only zh_CN into the inherited map, so keys held only by
 * the LocaleString are visible to get but not to keySet until syncToLinkedHashMap copies them.
 * Serializers write the LocaleString, and Java deserialization looks the resource provider up
 * again.
 */
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.dataentity.entity.IMetadataResourceProvider;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

/**
 * LocaleString的Map包装器，确保多语言字段以LocaleString的形式被序列化
 */
@JsonSerialize(using = LocaleStringWrapperSerializer.class)
public class LocaleStringWrapper extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    /**
     * Held by reference, so changes made to this LocaleString elsewhere show in reads but not in
     * the inherited map.
     */
    private final LocaleString localeString;

    /**
     * 构造函数，用于从LocaleString创建包装器
     */
    public LocaleStringWrapper(LocaleString localeString) {
        // The seed below calls super.put, not this.put, so it copies the zh_CN value into the
        // inherited map without writing back into the LocaleString.
        this.localeString = localeString;
        // 预置简体中文key，保证本类的有序数据中至少包含该语言key
        super.put(Lang.zh_CN.name(), localeString.getRawValue(Lang.zh_CN.name()));
    }

    /**
     * 构造函数，用于创建空的包装器
     */
    public LocaleStringWrapper() {
        this(new LocaleString());
    }

    /**
     * 获取底层的LocaleString对象
     */
    public LocaleString getLocaleString() {
        return localeString;
    }

    // Map接口实现，委托给LocaleString

    @Override
    public int size() {
        // Counts the LocaleString, so size() can differ from keySet().size(); with only zh_CN
        // seeded and three languages in the LocaleString, size() is 3 while keySet() holds one
        // key.
        return localeString.size();
    }

    @Override
    public boolean isEmpty() {
        return localeString.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return localeString.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return localeString.containsValue(value);
    }

    @Override
    public String get(Object key) {
        return localeString.get(key);
    }

    @Override
    public String put(String key, String value) {
        // Returns the LocaleString's previous value; the inherited map's previous value is
        // discarded.
        String result = localeString.put(key, value);
        super.put(key, value);
        return result;
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> m) {
        localeString.putAll(m);
        super.putAll(m);
    }

    @Override
    public String remove(Object key) {
        String result = localeString.remove(key);
        super.remove(key);
        return result;
    }

    @Override
    public void clear() {
        localeString.clear();
        //清空super
        super.clear();
    }

    @Override
    public Set<String> keySet() {
        // Iteration views come from the inherited map, so they list only keys that were seeded,
        // put through this wrapper or synced.
        return super.keySet();
    }

    @Override
    public Collection<String> values() {
        return super.values();
    }

    /**
     * 当前语言在LocaleString中有值时，返回本类数据的有序副本，并以LocaleString中当前语言的值覆盖
     */
    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        // Example: with current language en_US, a LocaleString value "Hi" for en_US, and only
        // zh_CN in the inherited map, the result lists zh_CN and then en_US=Hi. That copy is
        // detached, so edits through it reach neither store; when the value is null, the live
        // inherited view is returned instead.
        String v = localeString.get(Lang.get().name());
        if (v != null) {
            Set<Map.Entry<String, String>> set = super.entrySet();
            LinkedHashMap copy = new LinkedHashMap();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> it = (Map.Entry) iterator.next();
                copy.put(it.getKey(), it.getValue());
            }
            copy.put(Lang.get().name(), v);
            return copy.entrySet();
        } else {
            return super.entrySet();
        }
    }

    // 重写equals和hashCode方法
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Both the inherited map and the LocaleString must be equal, and the other object must be
        // exactly this class, not a subclass.
        if (!super.equals(o)) return false;
        LocaleStringWrapper that = (LocaleStringWrapper) o;
        return localeString.equals(that.localeString);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + localeString.hashCode();
        return result;
    }

    // 重写toString方法
    @Override
    public String toString() {
        // Prints the LocaleString, so entries held only in the inherited map do not appear.
        return localeString.toString();
    }

    // ========== Map接口的其他方法实现 ==========

    @Override
    public String getOrDefault(Object key, String defaultValue) {
        return localeString.getOrDefault(key, defaultValue);
    }

    @Override
    public void forEach(BiConsumer<? super String, ? super String> action) {
        super.forEach(action);
    }

    @Override
    public void replaceAll(BiFunction<? super String, ? super String, ? extends String> function) {
        localeString.replaceAll(function);
        //替换super中的所有数据
        super.replaceAll(function);
    }

    @Override
    public String putIfAbsent(String key, String value) {
        String result = localeString.putIfAbsent(key, value);
        // The inherited map is updated only when the LocaleString had no value; an existing
        // LocaleString value leaves both stores unchanged.
        if (result == null) {
            super.putIfAbsent(key, value);
        }
        return result;
    }

    @Override
    public boolean remove(Object key, Object value) {
        boolean result = localeString.remove(key, value);
        if (result) {
            super.remove(key,value);
        }
        return result;
    }

    @Override
    public boolean replace(String key, String oldValue, String newValue) {
        boolean result = localeString.replace(key, oldValue, newValue);
        if (result) {
            super.replace(key, oldValue, newValue);
        }
        return result;
    }

    @Override
    public String replace(String key, String value) {
        String result = localeString.replace(key, value);
        // Mirrored only when the LocaleString returned a previous non-null value.
        if (result != null) {
            super.replace(key, value);
        }
        return result;
    }

    @Override
    public String computeIfAbsent(String key, Function<? super String, ? extends String> mappingFunction) {
        String result = localeString.computeIfAbsent(key, mappingFunction);
        // Adds the computed value only when the superclass map has no value for the key, such as
        // the seeded null zh_CN. An existing value there is kept.
        if (result != null && super.get(key) == null) {
            super.put(key, result);
        }
        return result;
    }

    @Override
    public String computeIfPresent(String key, BiFunction<? super String, ? super String, ? extends String> remappingFunction) {
        // A null result also removes the key from the inherited map, even when the LocaleString
        // never held it.
        String result = localeString.computeIfPresent(key, remappingFunction);
        if (result == null) {
            super.remove(key);
        } else {
            super.put(key, result);
        }
        return result;
    }

    @Override
    public String compute(String key, BiFunction<? super String, ? super String, ? extends String> remappingFunction) {
        String result = localeString.compute(key, remappingFunction);
        if (result == null) {
            super.remove(key);
        } else {
            super.put(key, result);
        }
        return result;
    }

    @Override
    public String merge(String key, String value, BiFunction<? super String, ? super String, ? extends String> remappingFunction) {
        String result = localeString.merge(key, value, remappingFunction);
        if (result == null) {
            super.remove(key);
        } else {
            super.put(key, result);
        }
        return result;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
        // 完全禁用LinkedHashMap的LRU功能
        return false;
    }

    // ========== LocaleString特有的方法 ==========

    /**
     * 获取当前语言的值
     */
    public String getCurrentLocaleValue() {
        return localeString.getLocaleValue();
    }

    /**
     * 设置指定语言的值
     */
    public void setValueForLocale(String localeId, String value) {
        put(localeId, value);
    }

    /**
     * 获取指定语言的值
     */
    public String getValueForLocale(String localeId) {
        return get(localeId);
    }

    /**
     * 检查是否有指定语言的值
     */
    public boolean hasValueForLocale(String localeId) {
        // Both checks go through the LocaleString, so a key mapped to null counts as having no
        // value.
        return containsKey(localeId) && get(localeId) != null;
    }

    /**
     * Replaces the inherited map with the LocaleString's entries in the LocaleString's iteration
     * order; the seeded zh_CN key is dropped if the LocaleString does not hold it.
     */
    public void syncToLinkedHashMap() {
        // 清空当前HashMap
        super.clear();
        // 从LocaleString复制所有数据
        super.putAll(localeString);
    }

    /**
     * Clears the LocaleString first, so entries it held that are missing from the inherited map
     * are lost.
     */
    public void syncFromLinkedHashMap() {
        // 清空LocaleString
        localeString.clear();
        // 将HashMap的数据复制到LocaleString
        localeString.putAll(this);
    }

    /**
     * 获取LocaleString的entrySet，用于内部同步操作
     */
    public Set<Map.Entry<String, String>> getLocaleStringEntrySet() {
        return localeString.entrySet();
    }

    /**
     * 自定义反序列化，恢复LocaleString的资源提供者
     */
    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        //执行默认反序列化
        ois.defaultReadObject();
        //恢复LocaleString的resourceProvider
        if (localeString != null){
            // The provider is looked up again on every Java deserialization through
            // getMetaResourceProvider below.
            localeString.setResourceProvider(getMetaResourceProvider());
        }
    }

    /**
     * Unlike the factory cached in LocaleStringDeserializer, this runs a new ServiceLoader lookup
     * on each call. It uses the first registered factory and returns null when none is registered.
     */
    private static IMetadataResourceProvider getMetaResourceProvider(){
        IMetadataResourceProvider provider = null;
        ServiceLoader<IMetaResourceFactory> serviceLoader = ServiceLoader.load(IMetaResourceFactory.class);
        Iterator<IMetaResourceFactory> iterator = serviceLoader.iterator();
        if (iterator.hasNext()){
            provider = iterator.next().getProvider();
        }
        return provider;
    }
}
