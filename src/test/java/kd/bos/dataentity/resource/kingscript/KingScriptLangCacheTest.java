/*
 * Checks that script language texts are looked up in the thread cache, then in the shared cache
 * service, then in t_meta_kscripti18n on an in-memory H2 database. Keys are the source text, "_"
 * and the language, as in "保存_en_US", and a hit found lower down is copied into the caches above
 * it. The thread cache is cleared around every test, but SERVICE is a shared instance whose
 * entries outlive each test, so each test uses keys of its own.
 */
package kd.bos.dataentity.resource.kingscript;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.lang.Lang;

/** Script language texts: thread cache, distributed cache, then t_meta_kscripti18n on route meta (H2 in memory). */
class KingScriptLangCacheTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the short-lived connections sql
	 * opens.
	 */
	private static final String URL = "jdbc:h2:mem:kscript;DB_CLOSE_DELAY=-1";
	private static final KingScriptLangCacheService SERVICE = KingScriptLangCacheService.getInstance();

	@BeforeAll
	static void createTables() throws SQLException {
		// Must be set before the first lookup, so that the table read goes to this database.
		System.setProperty("db.url.sys.meta", URL);
		sql("RUNSCRIPT FROM 'classpath:/sql/schema.sql'");
	}

	@AfterAll
	static void dropSetting() {
		System.clearProperty("db.url.sys.meta");
	}

	@BeforeEach
	@AfterEach
	void clearThreadCache() {
		ThreadCache.clear();
	}

	private static void sql(String sql, Object... params) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	@Test
	void getKSLangReadsTableAndCopiesHitUpwards() throws SQLException {
		// fclassname holds the class name joined to the language with ".", and the key column
		// holds the source text.
		sql("INSERT INTO t_meta_kscripti18n (fclassname, fmultilingual_key, fmultilingual_value) VALUES (?, ?, ?)",
				"ks.form.en_US", "保存", "Save");
		assertEquals("Save", KingScriptLangCache.getKSLang(Lang.en_US, "保存", "ks.form"));
		// The table hit is copied into both cache levels under "保存_en_US".
		assertEquals("Save", ThreadCache.get("保存_en_US"));
		assertEquals("Save", SERVICE.get("保存_en_US"));
	}

	@Test
	void levelsAreReadInOrderAndBlankIsNotCached() throws SQLException {
		SERVICE.put("删除_en_US", "Delete (shared)");
		ThreadCache.put("删除_en_US", "Delete (thread)");
		// With both caches filled, the thread cache answers first.
		assertEquals("Delete (thread)", KingScriptLangCache.getKSLang(Lang.en_US, "删除", "ks.list"));
		ThreadCache.clear();
		assertEquals("Delete (shared)", KingScriptLangCache.getKSLang(Lang.en_US, "删除", "ks.list"));
		// A shared-cache hit is copied down into the thread cache.
		assertEquals("Delete (shared)", ThreadCache.get("删除_en_US"));

		// A text found nowhere gives "" and nothing is stored at either level, so the row inserted
		// next is found on the following lookup.
		assertEquals("", KingScriptLangCache.getKSLang(Lang.en_US, "关闭", "ks.list"));
		assertNull(ThreadCache.get("关闭_en_US"));
		assertNull(SERVICE.get("关闭_en_US"));
		sql("INSERT INTO t_meta_kscripti18n (fclassname, fmultilingual_key, fmultilingual_value) VALUES (?, ?, ?)",
				"ks.list.en_US", "关闭", "Close");
		assertEquals("Close", KingScriptLangCache.getKSLang(Lang.en_US, "关闭", "ks.list"));
	}

	@Test
	void serviceKeepsValuesAndFields() {
		SERVICE.put("ks-key", "v");
		SERVICE.put("ks-key", "f", "fv");
		assertEquals("v", SERVICE.get("ks-key"));
		assertEquals("fv", SERVICE.get("ks-key", "f"));
		// Plain values and hash fields are kept apart: removing field f leaves the key's own value
		// in place.
		SERVICE.remove("ks-key", "f");
		assertNull(SERVICE.get("ks-key", "f"));
		assertEquals("v", SERVICE.get("ks-key"));
		SERVICE.remove("ks-key");
		assertNull(SERVICE.get("ks-key"));
	}
}
