/*
 * Keeps language-keyed values in two parallel arrays, keys and _values, of which only the first
 * size slots are live, and exposes them as a Map. A resource binding (resName plus resourceId,
 * optionally marked runtime by a "#T#" prefix) makes get ask a resource provider first and fall
 * back to stored values; the default language is always read from stored values. put turns a
 * dotted "resId" entry into that binding instead of storing it, and putVal and removeByIndex
 * resize the arrays one slot at a time.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.lang.Lang;
import kd.bos.script.annotations.KSMethod;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 本地化属性类
 */
@SdkPublic
public class LocaleValue<T> implements ILocaleValue<T>, Map<String, T>, Serializable, ILocaleResValue {

	private String resourceId; // 资源Id （控编资源Id）

	private String resName; // 资源key（控编key）

	private static final String MARK_RUNTIME = "#T#";

	/**
	 * Transient, so it reads false after Java deserialization unless set again.
	 */
	private transient boolean isRuntime; // 是否是运行态资源

	/**
	 * Transient; null until set, and replaced lazily by fileResourceProvider in
	 * getResourceProvider.
	 */
	private transient IMetadataResourceProvider resourceProvider;

	/**
	 * Fallback provider that answers null for both lookups, sending resource-bound objects back to
	 * their stored values.
	 */
	private static final IMetadataResourceProvider fileResourceProvider = new IMetadataResourceProvider() {

		@Override
		public String getString(String baseName, String resourceId) {
			return null;
		}

		@Override
		public String getString(String baseName, String resourceId, Locale locale) {
			return null;
		}
	};

	private static final long serialVersionUID = -5762053770234218309L;

	@Override
	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {

		// Example: "#T#abc" stores "abc" and sets the runtime flag; exactly "#T#" is too short to
		// strip and is stored unchanged with the flag cleared, as is any other id.
		if (resourceId != null && resourceId.length() > 3 && resourceId.charAt(0) == '#' && resourceId.charAt(1) == 'T'
				&& resourceId.charAt(2) == '#') {
			resourceId = resourceId.substring(3);
			isRuntime = true;
		} else {
			isRuntime = false;
		}
		this.resourceId = resourceId;
	}

	public String getSerializeResId() {

		String resId = getResourceId();
		// Restores the "#T#" prefix that setResourceId stripped, so the serialized id reads back
		// with the same runtime flag.
		if (resId != null && isRuntime) {
			resId = MARK_RUNTIME + resId;
		}
		return resId;
	}

	@Override
	public String getResName() {
		return resName;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	@Override
	public void setRuntimeRes(boolean runtimeRes) {
		this.isRuntime = runtimeRes;
	}

	@Override
	public IMetadataResourceProvider getResourceProvider() {
		if (resourceProvider == null) {
			resourceProvider = fileResourceProvider;
		}
		return resourceProvider;
	}

	public void setResourceProvider(IMetadataResourceProvider resourceProvider) {
		this.resourceProvider = resourceProvider;
	}

	/**
	 * Initial array length, and the minimum length removeByIndex keeps after a removal.
	 */
	private static int langCapacity = 3;
	protected String keys[] = new String[langCapacity];
	protected T _values[] = (T[]) new Object[langCapacity];

	/**
	 * Number of live slots; slots at or past it hold null or stale entries.
	 */
	protected int size = 0;

	public LocaleValue() {
		super();
	}

	public LocaleValue(String localeId, T value) {
		this();
		setItem(localeId, value);
	}

	public LocaleValue(T value) {
		this();
		String localeId = Lang.get().toString();
		setItem(localeId, value);
	}

	@KSMethod
	@Override
	public T getItem(String lcid) {
		return get(lcid);
	}

	@KSMethod
	@Override
	public final void setItem(String localeId, T value) {
		put(localeId, value);
	}

	@KSMethod
	@Override
	public T getRawValue(String lcid) {
		// Scans stored values only, never the resource provider; a slot with a null key matches
		// any lcid.
		for (int i = 0; i < size; i++) {
			if (keys[i] == null || keys[i].equals(lcid)) {
				return _values[i];
			}
		}
		return null;
	}

	@KSMethod
	@Override
	public boolean equals(Object obj) {
		// Compares resolved values (getItem) in both directions, then additionally requires equal
		// toString lengths, a null toString counting as empty.
		if (obj instanceof LocaleValue) {
			LocaleValue<T> objValue = (LocaleValue<T>) obj;
			for (Entry<String, T> v : entrySet()) {
				if (v.getValue() == null && objValue.getItem(v.getKey()) != null) {
					return false;
				}
				if (v.getValue() != null && !v.getValue().equals(objValue.getItem(v.getKey()))) {
					return false;
				}
			}
			for (Entry<String, T> v : objValue.entrySet()) {
				if (v.getValue() == null && getItem(v.getKey()) != null) {
					return false;
				}
				if (v.getValue() != null && !v.getValue().equals(getItem(v.getKey()))) {
					return false;
				}
			}
			if (Objects.toString(objValue.toString(), "").length() == Objects.toString(toString(), "").length()) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// XORs each key and value hash into a fixed seed, so entry order does not matter; it goes
		// through entrySet, so a subclass that resolves values there hashes the resolved text.
		int hashcode = Integer.MIN_VALUE;
		for (Entry<String, T> item : entrySet()) {
			hashcode = hashcode ^ (item.getKey() == null ? 0 : item.getKey().hashCode()) ^ (item.getValue() == null ? 0 : item.getValue().hashCode());
		}
		return hashcode;
	}

	@KSMethod
	@Override
	public T getDefaultItem() {
		// Resolves the current Lang.get() language through get, including any resource lookup.
		return get(Lang.get().toString());
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public boolean containsKey(Object key) {
		for (int i = 0; i < size; i++) {
			// A null key is matched only by a slot holding a null key.
			if (keys[i] != null && keys[i].equals(key)) {
				return true;
			} else if (keys[i] == null && key == null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsValue(Object value) {

		for (int i = 0; i < size; i++) {
			if (_values[i] != null && _values[i].equals(value)) {
				return true;
			} else if (_values[i] == null && value == null) {
				return true;
			}
		}

		return false;
	}

	@Override
	public T get(Object key) {
		// 判断此对象是否为动态语种对象
		boolean isResObj = this.resName != null && this.resourceId != null;

		// Resource text, when found, wins over any stored value for the key.
		T val = getResource(key);
		if (val != null) {
			return val;
		}

		// 如果不是取资源，则直接按常规方式取值。
		String defaultLangKey = Lang.defaultLang().toString();
		// Example: a resource-bound {zh_CN: "A"}, with zh_CN as default language, asked for en_US
		// that the provider cannot answer: no key matches, so "A" is returned; for an object
		// without a binding the result is null.
		T defaultVal = null;
		for (int i = 0; i < size; i++) {
			// A null-key slot matches any key and ends the scan.
			if (keys[i] == null || keys[i].equals(key)) {
				return _values[i];
			}

			if (isResObj && keys[i].equals(defaultLangKey)) {
				defaultVal = _values[i]; // 动态语种对象的缺省语种值不直接返回，找不到对应语种时才返回
			}
		}
		return defaultVal;
	}

	protected T getResource(Object key) {
		T val = null;
		String defaultLangKey = Lang.defaultLang().toString();
		// 若key为缺省语种，则直接按常规方式取值
		if (Lang.defaultLang() == key || defaultLangKey.equals(key)) {
			return null;
		}
		// 若resName和resourceId不为空值则为动态多语对象，直接从元数据资源包中取值
		if (this.resName != null && this.resourceId != null) {
			try {
				// Runtime resources try the runtime terminology first, then the locale bundle
				// string.
				if (isRuntime) {
					val = (T) getResourceProvider().getRuntimeTerminologyValue(resName, resourceId, key.toString());
				}
				if (val == null) {
					val = (T) getResourceProvider().getString(resName, resourceId, Lang.from(key.toString()).getLocale());
				}

				// Blank text and any exception both count as no resource value, sending get back
				// to stored values.
				if (val instanceof String && StringUtils.isBlank((String) val)) {
					val = null;
				}

			} catch (Exception ex) {
				val = null;
			}
		}
		return val;
	}

	@Override
	public T put(String key, T value) {
		// Example: put("resId", "form.abc") sets resName "form" and resource id "abc" and stores
		// no entry; a value with no dot falls through and is stored under "resId".
		if ("resId".equals(key) && value instanceof String) {
			if (value == null) {
				return null;
			}
			String[] resSegments = ((String) value).split("\\.", 2);
			if (resSegments.length == 2) {
				setResName(resSegments[0]);
				setResourceId(resSegments[1]);
				return value;
			}
		}
		return putVal(key, value);
	}

	final T putVal(String key, T value) {
		int i = 0;
		// An existing key has its value replaced in place, keeping slot order.
		for (i = 0; i < size; i++) {
			if (keys[i] == null ? key == null : keys[i].equals(key)) {
				_values[i] = value;
				return value;
			}
		}

		// Arrays grow by exactly one slot once the three initial slots are used: adding a fourth
		// key makes both arrays length 4. The new slot is index i, equal to the old size.
		size++;
		if (size > keys.length) {
			_values = Arrays.copyOf(_values, size);
			keys = Arrays.copyOf(keys, size);
		}

		keys[i] = key;
		_values[i] = value;

		return value;
	}

	@Override
	public T remove(Object key) {
		for (int i = 0; i < size; i++) {
			// Null keys are never removed here.
			if (keys[i] != null && keys[i].equals(key)) {
				T value = _values[i];
				_values = removeByIndex(_values, i);
				keys = removeByIndex(keys, i);
				size--;
				return value;
			}
		}
		return null;
	}

	private <A> A[] removeByIndex(A[] oldArr, int index) {

		// Copies into a list, drops the slot and pads one null while below langCapacity, so arrays
		// never shrink under three: length 3 stays 3, length 5 becomes 4.
		List<A> list = new ArrayList<A>(oldArr.length);
		for (A item : oldArr) {
			list.add(item);
		}
		list.remove(index);
		if (list.size() < langCapacity) {
			list.add(null);
		}
		return list.toArray((A[]) Array.newInstance(oldArr.getClass().getComponentType(), list.size()));
	}

	@Override
	public void putAll(Map<? extends String, ? extends T> m) {
		// Goes through put, so a "resId" entry in the source becomes a resource binding.
		for (Entry<? extends String, ? extends T> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void clear() {
		// Nulls the live slots but keeps the arrays at their current length.
		for (int i = 0; i < size; i++) {
			_values[i] = null;
			keys[i] = null;
		}
		size = 0;
	}

	@Override
	public Set<String> keySet() {
		// Returns a new snapshot; changing it leaves the map untouched.
		Set<String> set = new HashSet<String>(size);
		for (int i = 0; i < size; i++) {
			set.add(keys[i]);
		}
		return set;
	}

	@Override
	public Collection<T> values() {
		Collection<T> cv = new ArrayList<T>(size);
		for (int i = 0; i < size; i++) {
			cv.add(_values[i]);
		}
		return cv;
	}

	@Override
	public Set<Entry<String, T>> entrySet() {
		return new EntrySet();
	}

	/**
	 * Detached copy; setValue never writes back to the map.
	 */
	static class EntryNode<T> implements Map.Entry<String, T> {
		final String key;
		T value;

		public EntryNode(String key, T value) {
			this.key = key;
			this.value = value;
		}

		public final String getKey() {
			return key;
		}

		public final T getValue() {
			return value;
		}

		public final T setValue(T newValue) {
			T oldValue = value;
			value = newValue;
			return oldValue;
		}
	}

	final class EntryIterator implements Iterator<Map.Entry<String, T>> {
		int expectedSize; // For fast-fail
		int index; // current slot

		EntryIterator() {
			expectedSize = size;
			this.index = 0;
		}

		public boolean hasNext() {
			// Compares against the live size, while next fails fast on any size change since
			// creation.
			return index != size;
		}

		public Map.Entry<String, T> next() {
			if (size != expectedSize)
				throw new ConcurrentModificationException();
			int i = index;
			if (i >= size)
				throw new NoSuchElementException();
			index = i + 1;
			return new EntryNode<T>(keys[index - 1], _values[index - 1]);
		}
	}

	final class EntrySet extends AbstractSet<Map.Entry<String, T>> {

		public final int size() {
			return size;
		}

		public final void clear() {
			LocaleValue.this.clear();
		}

		public final Iterator<Map.Entry<String, T>> iterator() {
			return new EntryIterator();
		}

		/**
		 * Matches on key only.
		 */
		public final boolean contains(Object o) {
			if (!(o instanceof Map.Entry))
				return false;
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			Object key = e.getKey();
			return LocaleValue.this.containsKey(key);
		}

		public final boolean remove(Object o) {
			if (o instanceof Map.Entry) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
				Object key = e.getKey();
				int oldSize = size;
				LocaleValue.this.remove(key);
				// True only when the key was found and removed.
				return size != oldSize;
			}
			return false;
		}

		public final void forEach(Consumer<? super Map.Entry<String, T>> action) {
			if (action == null)
				throw new NullPointerException();
			if (size > 0) {
				int i;
				for (i = 0; i < size; i++) {
					action.accept(new EntryNode<T>(keys[i], _values[i]));
				}
			}
		}
	}

}
