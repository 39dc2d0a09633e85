/*
 * Checks the static ResManager entry points that turn a source text, resId and project into the
 * text for a language, read from test resource files. The language comes from the thread's Lang
 * unless a call passes one, and the project from the argument or, failing that, the thread's
 * subsystem type. Fallbacks run from the project file to the default login language and then to
 * the formatted source text. reset clears Lang, the request context, the subsystem type and both
 * language settings before and after each test.
 */
package kd.bos.dataentity.resource;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;

/** Prompt strings read from resource files (test files: resources/*rmtest*, CardModel, OpenApi_Annotation). */
class ResManagerTest {

	@BeforeEach
	@AfterEach
	void reset() {
		Lang.set(null);
		RequestContext.set(null);
		ResManager.setSubSystemTpe(null);
		System.clearProperty("login.lang.default");
		System.clearProperty("inte.lang.enabled");
	}

	@Test
	void entryPointsGiveTextOfCurrentLanguage() {
		Lang.set(Lang.en_US);
		assertEquals("Hello Ann", ResManager.loadKDString("你好%s", "greet", "rmtest", "Ann"));
		assertEquals("Hello Di", ResManager.loadKDStringExt("你好%s", "greet", "rmtest", "Di"));
		ResManager.setSubSystemTpe("rmtest");
		// The two-argument form takes its project from setSubSystemTpe; with no args the %s
		// placeholder is left in place.
		assertEquals("Hello %s", ResManager.LoadKDString("你好%s", "greet"));
		// the given type wins over the thread's, and BOS has no file
		assertEquals("你好Cy", ResManager.loadKDString("你好%s", "greet", SubSystemType.BOS, "Cy"));
		// loadResFormat fills numbered %1 and %2 placeholders in the order of the args.
		assertEquals("a and b", ResManager.loadResFormat("%1和%2", "pair", "rmtest", "a", "b"));
		// No project is passed, so the thread's type rmtest, set above, picks the file, and the
		// integer args are formatted as 1 and 2.
		assertEquals("1 and 2", ResManager.loadResFormat("%1和%2", "pair", 1, 2));
		assertEquals("a和b", ResManager.LoadResFormat("%1和%2", "pair", "ja_JP", SubSystemType.BOS, "a", "b"));
		Lang.set(Lang.zh_CN);
		// An explicit language beats the thread's zh_CN.
		assertEquals("Hello Bo", ResManager.loadKDString(Lang.en_US, "你好%s", "greet", "rmtest", "Bo"));
	}

	@Test
	void getKDStringReadsDescriptionFromZhCnFile() {
		// The zh_CN file's text for the key is formatted with 100, 10 and 5; a blank project or an
		// empty key throws KDException instead.
		assertEquals("缓存已达到限流上限：上限100，剩余10，本次请求5。",
				ResManager.getKDString("CountLimiterPolicy_1", "bos-dataentity", "缓存", 100, 10, 5));
		assertEquals("限流配置项的键不能为空。", ResManager.getKDString("LimiterIntConfigRegistry_1", "bos-dataentity"));
		assertThrows(KDException.class, () -> ResManager.getKDString("LimiterIntConfigRegistry_1", " "));
		assertThrows(KDException.class, () -> ResManager.getKDString("", "bos-dataentity"));
	}

	@Test
	void getLocaleStringCoversEnabledLanguages() {
		// Without an enabled-language setting the map has zh_CN, en_US and zh_TW; zh_TW has no
		// file text and gets the source text.
		assertEquals(Map.of("zh_CN", "纯文本", "en_US", "Plain text", "zh_TW", "纯文本"),
				new HashMap<>(ResManager.getLocaleString("纯文本", "plain", "rmtest")));
		System.setProperty("inte.lang.enabled", "en_US,id_ID");
		RequestContext.set(new RequestContext("t1", "acc-locale", null));
		// With inte.lang.enabled and a context, only the listed languages appear; id_ID comes from
		// its own file.
		assertEquals(Map.of("en_US", "Hello %s", "id_ID", "Halo %s"),
				new HashMap<>(ResManager.getLocaleString("你好%s", "greet", "rmtest")));
	}

	@Test
	void fallBacks() {
		// A null source with a null project gives null, while the same call with a project gives
		// "".
		assertNull(ResManager.loadKDString(null, "greet", (String) null));
		assertEquals("", ResManager.loadKDString(null, "greet", "rmtest"));
		// zh_CN gives the source text, but designer projects read their project file
		assertEquals("你好Ann", ResManager.loadKDString("你好%s", "greet", "rmtest", "Ann"));
		assertEquals("Card title", ResManager.loadKDString("卡片", "title", "CardModel"));
		Lang.set(Lang.id_ID);
		assertEquals("Halo Ann", ResManager.loadKDString("你好%s", "greet", "rmtest", "Ann"));
		// no prompt key: the project file
		Lang.set(Lang.en_US);
		assertEquals("Plain text", ResManager.loadKDString("纯文本", "plain", "rmtest"));
		// nothing for the language: the default language of LangContext, then the source text
		Lang.set(Lang.ja_JP);
		// ja_JP has no file text, so the login default language en_US answers; once it is cleared,
		// the formatted source text does.
		System.setProperty("login.lang.default", "en_US");
		assertEquals("Plain text", ResManager.loadKDString("纯文本", "plain", "rmtest"));
		System.clearProperty("login.lang.default");
		assertEquals("纯文本x", ResManager.loadKDString("纯文本%s", "plain", "rmtest", "x"));
	}

	@Test
	void openApiAnnotationBundles() {
		ResourceBundle zh = ResManager.getOpenApiAnnotationResourceBundle(Locale.SIMPLIFIED_CHINESE);
		assertEquals("名称", zh.getString("api.name"));
		ResourceBundle en = ResManager.getOpenApiAnnotationResourceBundle(Locale.US);
		assertEquals("Name", en.getString("api.name"));
		// The en_US bundle answers api.desc with the Chinese text, so keys missing in English are
		// expected to come from the zh_CN bundle.
		assertEquals("描述", en.getString("api.desc"));
		assertEquals(Map.of("zh_CN", "名称", "en_US", "Name", "zh_TW", "名称"),
				new HashMap<>(ResManager.getOpenApiAnnotationLocaleString("api.name")));
	}
}
