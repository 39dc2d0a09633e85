/*
 * Presents one multilingual text field as a Map from locale id to text. Values for real locales
 * live in a LocaleDynamicObjectCollection, one row per locale, read and written through the given
 * property. The "GLang" key is kept in memory in glValue instead. size, isEmpty and the key, value
 * and entry views are built from a fresh map on each call, so changing those views does not write
 * back.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 实现基于ORM实现的多语言字段访问
 */
@KSObject
@SdkPublic
public class OrmLocaleValue implements ILocaleString, Serializable {
    private static final long serialVersionUID = -9019668015463680553L;

    private LocaleDynamicObjectCollection _col;
    private IDataEntityProperty _inLocalProperty;

    /**
     * Holds the "GLang" value; an empty or blank string means unset, and getMap and getDefaultItem
     * then skip it.
     */
    private String glValue = "";

    @KSMethod
    @Override
    public String getLocaleValue() {
        return ILocaleString.super.getLocaleValue();
    }

    public OrmLocaleValue(LocaleDynamicObjectCollection col, DynamicSimpleProperty inLocaleProperty) {
        _col = col;
        _inLocalProperty = inLocaleProperty;
    }

    @Override
    public String getItem(final String locale) {
        // locale must be non-null. "GLang" is served from memory, and any other id is looked up in
        // the collection.
        if (locale.equals("GLang")) {
            return this.glValue;
        }
        return (String) _col.getValue(this._inLocalProperty, locale);
    }

    @Override
    public void setItem(final String locale, final String value) {
        if (locale.equals("GLang")) {
            this.glValue = value;
        } else {
            this._col.setValue(this._inLocalProperty, locale, value);
        }
    }

    @Override
    public String getRawValue(String locale) {
        return getItem(locale);
    }

    @Override
    public int size() {
        return getMap().size();
    }

    @Override
    public boolean isEmpty() {
        return getMap().isEmpty();
    }

    @Override
    public boolean containsKey(final Object key) {
        final RefObject<DynamicObject> obj = new RefObject<DynamicObject>(null);
        // Answers from the collection rows only, via findByLocaleId; the holder receives the found
        // row and is then discarded.
        return this._col.findByLocaleId((String) key, obj);
    }

    @Override
    public boolean containsValue(final Object value) {
        return values().contains(value);
    }

    @Override
    public String get(final Object key) {
        return getItem((String) key);
    }

    @Override
    public String put(final String key, final String value) {
        setItem(key, value);
        // Returns the value just written, not the previous one.
        return value;
    }

    @Override
    public String remove(final Object key) {
        if (StringUtils.equals("GLang", String.valueOf(key))) {
            final String oldValue = this.glValue;
            // Resets to "" rather than null, so getMap's blank check drops the key.
            this.glValue = "";
            return oldValue;
        } else {
            final String v = getItem((String) key);
            // The old item is read before the collection value is overwritten with null.
            this._col.setValue(this._inLocalProperty, (String) key, null);
            return v;
        }
    }

    @Override
    public void putAll(final Map<? extends String, ? extends String> m) {
        for (Map.Entry<? extends String, ? extends String> entry : m.entrySet()) {
            this.setItem(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        this._col.clearValue(this._inLocalProperty);
        this.glValue = "";
    }

    @Override
    public Set<String> keySet() {
        return getMap().keySet();
    }

    @Override
    public Collection<String> values() {
        return getMap().values();
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        return getMap().entrySet();
    }

    private Map<String, String> getMap() {
        Map<String, String> map = new HashMap<>();

        if (!StringUtils.isBlank(this.glValue))
            map.put("GLang", this.glValue);

        if (this._col.size() > 0) {
            // LocaleId is looked up once for all rows. If two rows share a LocaleId, the later
            // row's value wins in the map.
            IDataEntityProperty lcProp = this._col.getDynamicObjectType().getProperty("LocaleId");

            for (DynamicObject o : this._col) {
                String lcValue = (String) lcProp.getValueFast(o);
                String item = (String) this._inLocalProperty.getValueFast(o);
                map.put(lcValue, item);
            }
        }
        return map;
    }

    @Override
    public String toString() {
        String val = getDefaultItem();
        // When there is no default, this falls back to the "zh_CN" item, which may itself be null.
        return val == null ? get("zh_CN") : val;
    }

    @Override
    public String getDefaultItem() {
        // The current language comes first, then glValue. For example, if the current language's
        // item is blank and glValue is "x", the result is "x"; if both are blank, the result is
        // null.
        String lcv = this.get(Lang.get().toString());
        if(StringUtils.isNotBlank(lcv))
            return lcv;
        if(StringUtils.isNotBlank(this.glValue))
            return this.glValue;
        return null;
    }

}
