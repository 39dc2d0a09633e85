/*
 * Stores one string per language key on top of the LocaleValue parallel-array map and picks the
 * text to show: toString tries the current language, then a "GLang" entry, then a default language
 * fetched by reflection, then zh_CN. When a resource id is set, keySet, values and entrySet first
 * add an empty slot for the current language, so iteration reaches its value through get and the
 * resource provider. Jackson reads and writes it as a flat JSON object with an optional "resId"
 * field, and Java deserialization re-attaches the provider found through ServiceLoader.
 */
package kd.bos.dataentity.entity;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.serialization.IMetaResourceFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@JsonSerialize(using = LocaleString.CustomMapSerializer.class)
@JsonDeserialize(using = LocaleString.CustomMapDeserializer.class)
@KSObject
@SdkPublic
public class LocaleString extends LocaleValue<String> implements ILocaleString, Serializable {

	private static final long serialVersionUID = 3914160024089663533L;

	/**
	 * Resolved once at class load; null when no IMetaResourceFactory implementation is registered,
	 * so readObject and the deserializer then attach a null provider and getResourceProvider falls
	 * back to its default.
	 */
	private static final IMetaResourceFactory META_RESOURCE_FACTORY = initMetaResourceFactory();

	@Override
	@KSMethod
	public String getLocaleValue() {
		return this.toString();
	}

	public LocaleString() {
		super();
	}

	public LocaleString(String localeId, String value) {
		super(localeId, value);
	}

	public LocaleString(String value) {
		// Keys the value under the current Lang.get() language.
		super(Lang.get().toString(), value);
	}

	public LocaleString(String localeId, Object value) {
		// Stores the value's toString text; a null value stays null.
		super(localeId, value == null ? null : value.toString());
	}

	/*
	 * 优先使用当前语言的值，然后以缺省语言的值为准
	 */
	@Override
	@KSMethod
	public String toString() {
		// Example: for a plain object {GLang: "A", zh_CN: "B"} with no entry for the current
		// language, get gives null, the non-blank "A" wins and zh_CN is never read; if GLang were
		// blank, the reflected default language and then zh_CN would be tried. Null comes back
		// when every step finds nothing.
		String val = get(Lang.get().toString());
		if (val == null) {
			val = getRawValue("GLang");
			if (StringUtils.isBlank(val)) {
				val = getRawValue(getDefaultLang());
				if (val == null) {
					val = getRawValue(Lang.zh_CN.toString());
				}
			}
		}
		return val;
	}

	/**
	 * Entries go through setItem, so a dotted "resId" entry sets resName and resourceId instead of
	 * being stored.
	 */
	@KSMethod
	public static LocaleString fromMap(Map<String, String> values) {
		LocaleString val = new LocaleString();
		for (Map.Entry<String, String> o : values.entrySet()) {
			val.setItem(o.getKey(), o.getValue());
		}
		// Copied after the entries; setRuntimeRes runs after setResourceId, so the source's
		// runtime flag overrides the one derived from a "#T#" prefix.
		if ((values instanceof ILocaleResValue)) {
			val.setResourceId(((ILocaleResValue) values).getResourceId());
			val.setResourceProvider(((ILocaleResValue) values).getResourceProvider());
			val.setResName(((ILocaleResValue) values).getResName());
			val.setRuntimeRes(((ILocaleResValue) values).isRuntimeRes());
		}
		return val;
	}

	/*
	 * 有资源Id时，若缺少当前语言，则先补上当前语言的键
	 */
	@Override
	public Set<String> keySet() {
		// The added null-valued slot makes the current language visible to callers, who then reach
		// the resource text through get; this changes size.
		if (this.getResourceId() != null) {
			if (!containsKey(Lang.get().toString())) {
				put(Lang.get().toString(), null);
			}
		}
		return super.keySet();
	}

	@Override
	public Collection<String> values() {
		if (this.getResourceId() != null) {
			if (!containsKey(Lang.get().toString())) {
				put(Lang.get().toString(), null);
			}
		}
		// Every value goes through get, so resource text replaces stored values wherever the
		// provider answers.
		Collection<String> cv = new ArrayList<String>(size);
		String value;
		for (int i = 0; i < size; i++) {
			value = get(keys[i]);
			cv.add(value);
		}
		return cv;
	}

	/**
	 * Only the current language's slot is resolved through get and so the resource provider; other
	 * slots return the stored value as is.
	 */
	private String getValue(int index) {
		String key = keys[index];
		if (Lang.get().toString().equals(key)) {
			return get(key);
		}
		Object[] values = _values;
		return (String) values[index];
	}

	@Override
	public Set<Entry<String, String>> entrySet() {
		if (this.getResourceId() != null) {
			if (!containsKey(Lang.get().toString())) {
				put(Lang.get().toString(), null);
			}
		}
		return new LocaleString.EntrySet();
	}

	private static IMetaResourceFactory initMetaResourceFactory() {
		IMetaResourceFactory factory = null;
		// Takes the first registered implementation, or null when none is found.
		ServiceLoader<IMetaResourceFactory> serviceLoader = ServiceLoader.load(IMetaResourceFactory.class);
		Iterator<IMetaResourceFactory> iterator = serviceLoader.iterator();
		if (iterator.hasNext()) {
			factory = iterator.next();
		}
		return factory;
	}

	private static IMetadataResourceProvider getMetaResourceProvider() {
		if (null == META_RESOURCE_FACTORY)
			return null;
		return META_RESOURCE_FACTORY.getProvider();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The provider field is transient, so it is rebuilt here after default deserialization.
		setResourceProvider(getMetaResourceProvider());
	}

	private String getDefaultLang() {
		try {
			// Any failure to find, create or call the helper yields an empty string, which
			// toString then passes to getRawValue.
			Class clazz = Class.forName("kd.bos.servicehelper.inte.InteServiceHelper");
			Method method = clazz.getDeclaredMethod("getDefaultLangNumber", null);
			method.setAccessible(true);
			return (String) method.invoke(clazz.newInstance(), null);
		} catch (ClassNotFoundException e) {
			return "";
		} catch (NoSuchMethodException e) {
			return "";
		} catch (IllegalAccessException e) {
			return "";
		} catch (InstantiationException e) {
			return "";
		} catch (InvocationTargetException e) {
			return "";
		}
	}

	// 序列化
	static class CustomMapSerializer extends JsonSerializer<LocaleString> {

		@Override
		public void serialize(LocaleString value, JsonGenerator gen, SerializerProvider serializers)
				throws IOException {
			gen.writeStartObject();
			// Calling entrySet may add the current-language slot, so with a resource id the count
			// is at least one and "resId" is written. Example: resName "form" and runtime id "abc"
			// give "form.#T#abc"; without resName only the id is written.
			if (value.entrySet().size() > 0) {// 1+
				if (value.getResourceId() != null) {
					if (value.getResName() == null) {
						gen.writeStringField("resId", value.getSerializeResId());
					} else {
						gen.writeStringField("resId", value.getResName() + "." + value.getSerializeResId());
					}
				}
			}
			for (Map.Entry<String, String> entry : value.entrySet()) {
				gen.writeObjectField(entry.getKey(), entry.getValue());
			}
			gen.writeEndObject();
		}
	}

	// 反序列化
	static class CustomMapDeserializer extends JsonDeserializer<LocaleString> {

		@Override
		public LocaleString deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			// Each field other than "resId" becomes an entry: a JSON null as null, anything else
			// as its text.
			JsonNode node = p.getCodec().readTree(p);
			LocaleString localeString = new LocaleString();
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> entry = fields.next();
				if ("resId".equals(entry.getKey())) {
					String resId = entry.getValue().asText();
					// Splits at the first dot only: "form.#T#abc" gives resName "form" and,
					// through setResourceId, id "abc" flagged runtime. A resId with no dot is
					// dropped.
					String[] resSegments = resId.split("\\.", 2);
					if (resSegments.length == 2) {
						localeString.setResName(resSegments[0]);
						localeString.setResourceId(resSegments[1]);
						localeString.setResourceProvider(LocaleString.getMetaResourceProvider());
					}
				} else {
					if (entry.getValue() instanceof NullNode)
						localeString.put(entry.getKey(), null);
					else {
						localeString.put(entry.getKey(), entry.getValue().asText());
					}
				}
			}
			// When the current language is absent, get may still answer from the resource
			// provider; that value is then stored as a real entry.
			String currentLang = Lang.get().toString();
			if (!localeString.containsKey(currentLang)) {
				String val = localeString.get(currentLang);
				if (val != null) {
					localeString.put(currentLang, val);
				}
			}
			return localeString;
		}
	}

	/**
	 * Detached copy: setValue changes only this node, not the map.
	 */
	static class EntryNode<V> implements Map.Entry<V, V> {
		final V key;
		V value;

		public EntryNode(V key, V value) {
			this.key = key;
			this.value = value;
		}

		public final V getKey() {
			return key;
		}

		public final V getValue() {
			return value;
		}

		public final V setValue(V newValue) {
			V oldValue = value;
			value = newValue;
			return oldValue;
		}
	}

	final class EntryIterator implements Iterator<Map.Entry<String, String>> {
		int expectedSize; // For fast-fail
		int index; // current slot

		EntryIterator() {
			expectedSize = size;
			this.index = 0;
		}

		public boolean hasNext() {
			return index < expectedSize;
		}

		public Map.Entry<String, String> next() {
			// Fails fast only when the map shrank; entries added during iteration are not visited,
			// since hasNext stops at the starting size.
			if (size < expectedSize)
				throw new ConcurrentModificationException();
			int i = index;
			if (i >= expectedSize)
				throw new NoSuchElementException();
			index = i + 1;
			return new EntryNode<String>(keys[index - 1], getValue(index - 1)); // 当前语言的值在此处取值,但不放入
		}
	}

	final class EntrySet extends AbstractSet<Map.Entry<String, String>> {

		public final int size() {
			return size;
		}

		public final void clear() {
			LocaleString.this.clear();
		}

		public final Iterator<Map.Entry<String, String>> iterator() {
			return new LocaleString.EntryIterator();
		}

		/**
		 * Matches on key alone; the entry's value is ignored.
		 */
		public final boolean contains(Object o) {
			if (!(o instanceof Map.Entry))
				return false;
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			Object key = e.getKey();
			return LocaleString.this.containsKey(key);
		}

		public final boolean remove(Object o) {
			if (o instanceof Map.Entry) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
				Object key = e.getKey();
				// True only when the size drops, that is, a non-null key was found and removed.
				int oldSize = size;
				LocaleString.this.remove(key);
				return size != oldSize;
			}
			return false;
		}

		public final void forEach(Consumer<? super Map.Entry<String, String>> action) {
			if (action == null)
				throw new NullPointerException();
			if (size > 0) {
				int i;
				for (i = 0; i < size; i++) {
					// Unlike the iterator, passes stored values without resolving the current
					// language through get.
					Object[] obj = _values;
					action.accept(new LocaleString.EntryNode<String>(keys[i], (String) obj[i]));
				}
			}
		}
	}

}
