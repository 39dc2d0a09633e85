/*
 * Checks the locale-keyed text maps: LocaleValue ordering and growth, LocaleString equality and
 * copying, the fallback chain in toString, text supplied by a resource provider with a JSON round
 * trip, and OrmLocaleValue as a view over an object's locale rows. Lang holds a shared current
 * language; resetLang clears it after every test so one test's language can't leak into the next.
 */
package kd.bos.dataentity.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.lang.Lang;

class LocaleStringTest {

	@AfterEach
	void resetLang() {
		Lang.set(null);
	}

	@Test
	void localeValueIsAnOrderedMapThatGrows() {
		// Four keys are added and en_US is written twice; the size of 4 and the key order show the
		// rewrite replaces in place and keeps insertion order.
		LocaleValue<String> lv = new LocaleValue<>();
		lv.put("zh_CN", "a");
		lv.put("en_US", "b");
		lv.put("zh_TW", "c");
		lv.put("ja_JP", "d");
		lv.put("en_US", "B");
		assertEquals(4, lv.size());
		assertEquals("B", lv.getItem("en_US"));
		assertEquals("[zh_CN, en_US, zh_TW, ja_JP]", lv.entrySet().stream().map(Map.Entry::getKey).toList().toString());
		assertEquals("c", lv.remove("zh_TW"));
		assertFalse(lv.containsKey("zh_TW"));
		assertEquals(3, lv.size());

		// fromMap copies: changing copy's ja_JP leaves same unchanged, and the two stop being
		// equal.
		LocaleString same = LocaleString.fromMap(Map.of("zh_CN", "a", "en_US", "B", "ja_JP", "d"));
		LocaleString copy = LocaleString.fromMap(same);
		assertEquals(same, copy);
		assertEquals(same.hashCode(), copy.hashCode());
		copy.setItem("ja_JP", "e");
		assertNotEquals(same, copy);
		lv.clear();
		assertTrue(lv.isEmpty());
	}

	@Test
	void entrySetFindsAndRemovesEntries() {
		LocaleValue<String> lv = new LocaleValue<>("zh_CN", "a");
		lv.put("en_US", "b");
		// The entry set supports contains and remove by entry, and removing through it removes the
		// key from the map.
		assertTrue(lv.entrySet().contains(Map.entry("en_US", "b")));
		assertTrue(lv.entrySet().remove(Map.entry("en_US", "b")));
		assertFalse(lv.containsKey("en_US"));

		LocaleString ls = new LocaleString("zh_CN", "a");
		ls.put("en_US", null);
		// An entry whose value is null can be matched and removed the same way.
		assertTrue(ls.entrySet().remove(new java.util.AbstractMap.SimpleEntry<>("en_US", null)));
		assertFalse(ls.containsKey("en_US"));
	}

	@Test
	void equalContentComparesEqualAndANullKeyIsKept() {
		// no current, default or Chinese text: toString is null
		assertEquals(new LocaleString("en_US", "x"), new LocaleString("en_US", "x"));

		// A null key is allowed: putAll brings it in and a later put replaces its value, leaving
		// zh_CN, null and en_US as three entries.
		java.util.HashMap<String, String> withNullKey = new java.util.HashMap<>();
		withNullKey.put(null, "n");
		LocaleValue<String> lv = new LocaleValue<>("zh_CN", "a");
		lv.putAll(withNullKey);
		lv.put("en_US", "b");
		lv.put(null, "m");
		assertEquals(3, lv.size());
		assertEquals("m", lv.get(null));
		LocaleValue<String> copy = new LocaleValue<>();
		copy.putAll(lv);
		// A copy made with putAll hashes the same, null key included.
		assertEquals(lv.hashCode(), copy.hashCode());
		LocaleString ls = new LocaleString();
		ls.putAll(withNullKey);
		assertEquals("n", LocaleString.fromMap(ls).get(null));
	}

	@Test
	void toStringFallsBackFromCurrentToGLangToDefaultToChinese() {
		LocaleString ls = new LocaleString();
		// Fallback runs current language, then GLang, then the default language named by the
		// system property "inte.lang.default", then zh_CN; each step below adds an entry ranked
		// higher than the last. With en_US current and only zh_CN present, zh_CN is used.
		ls.setItem("zh_CN", "中");
		Lang.set(Lang.en_US);
		assertEquals("中", ls.toString());
		ls.setItem("zh_TW", "台");
		// The property is cleared in finally so later tests see no default language.
		System.setProperty("inte.lang.default", "zh_TW");
		try {
			assertEquals("台", ls.toString());
		} finally {
			System.clearProperty("inte.lang.default");
		}
		ls.setItem("GLang", "g");
		assertEquals("g", ls.toString());
		ls.setItem("en_US", "en");
		assertEquals("en", ls.toString());
		assertEquals("en", ls.getLocaleValue());
	}

	/**
	 * Serves as both factory and provider: it returns resource text only for Locale.US, as
	 * resName/resourceId, a blank string for other locales, and terminology text only for en_US.
	 */
	public static class Provider implements kd.bos.dataentity.serialization.IMetaResourceFactory, IMetadataResourceProvider {
		@Override
		public IMetadataResourceProvider getProvider() {
			return this;
		}

		@Override
		public String getString(String resName, String resourceId) {
			return null;
		}

		@Override
		public String getString(String resName, String resourceId, Locale locale) {
			return locale.equals(Locale.US) ? resName + "/" + resourceId : " ";
		}

		@Override
		public String getRuntimeTerminologyValue(String key, String description, String lcid) {
			return "en_US".equals(lcid) ? "term" : null;
		}
	}

	@Test
	void resourceBoundTextComesFromTheProvider() throws Exception {
		LocaleString ls = new LocaleString();
		ls.put("zh_CN", "中");
		// With resId "form.#T#caption" the part before the dot is the resource name; the "#T#"
		// marker is dropped from the resource id but kept in the serialize id.
		ls.put("resId", "form.#T#caption");
		assertEquals("form", ls.getResName());
		assertEquals("caption", ls.getResourceId());
		assertEquals("#T#caption", ls.getSerializeResId());
		ls.setResourceProvider(new Provider());
		// While the id carries the marker, en_US reads "term" from getRuntimeTerminologyValue;
		// once the id is set to plain "caption", the resource lookup gives "form/caption".
		assertEquals("term", ls.get("en_US"));
		ls.setResourceId("caption");
		assertEquals("form/caption", ls.get("en_US"));
		// blank provider text counts as missing: the default language's entry is used
		assertEquals("中", ls.get("zh_TW"));

		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(ls);
		// resId is written first and without the marker; the object read back has the same name
		// and id and still returns provider text for en_US.
		assertTrue(json.startsWith("{\"resId\":\"form.caption\""), json);
		LocaleString read = mapper.readValue(json, LocaleString.class);
		assertEquals("form", read.getResName());
		assertEquals("caption", read.getResourceId());
		assertEquals("form/caption", read.get("en_US"));
	}

	@Test
	void ormLocaleValueIsAViewOverTheLocaleRows() {
		DynamicObjectType dt = new DynamicObjectType("bill");
		DynamicLocaleProperty name = dt.registerProperty(new DynamicLocaleProperty("name"));
		DynamicObject obj = new DynamicObject(dt);
		// The value is created once and the same OrmLocaleValue is returned on every read.
		OrmLocaleValue value = (OrmLocaleValue) obj.get("name");
		assertSame(value, obj.get("name"));
		assertTrue(value.isEmpty());

		value.setItem("zh_CN", "名");
		value.put("en_US", "name");
		// Each locale is a row in the locale collection holding LocaleId and the text under the
		// property's own name, in insertion order.
		LocaleDynamicObjectCollection rows = (LocaleDynamicObjectCollection) obj.get(DynamicLocaleProperty.LOCALE_COLLECTION);
		assertEquals(2, rows.size());
		assertEquals("en_US", rows.get(1).get("LocaleId"));
		assertEquals("name", rows.get(1).get("name"));
		assertEquals(Map.of("zh_CN", "名", "en_US", "name"), Map.copyOf(value));
		obj.set("name", obj.get("name"));
		assertEquals(Map.of("zh_CN", "名", "en_US", "name"), Map.copyOf(value), "set to its own value, the texts stay");

		// A GLang value is kept apart from the rows: getItem returns it and size counts it (2 rows
		// + 1 = 3), but containsKey doesn't see it.
		name.setGlangValue(obj, "g");
		assertEquals("g", value.getItem("GLang"));
		assertFalse(value.containsKey("GLang"));
		assertEquals(3, value.size());
		Lang.set(Lang.zh_TW);
		// zh_TW is current and has no entry, so toString falls to GLang; once GLang is removed it
		// falls to zh_CN.
		assertEquals("g", value.toString());
		assertEquals("g", value.remove("GLang"));
		assertNull(value.getDefaultItem());
		assertEquals("名", value.toString());

		// Removing en_US makes its text read null but leaves the row count at 2.
		assertEquals("name", value.remove("en_US"));
		assertNull(value.get("en_US"));
		assertEquals(2, rows.size());
		value.clear();
		assertNull(value.get("zh_CN"));
		assertNull(value.getDefaultItem());
	}
}
