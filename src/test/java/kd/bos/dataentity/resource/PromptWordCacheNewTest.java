/*
 * Checks that prompt-word lookups for a logged-in account read translation and term rows from one
 * in-memory H2 database, and cache them. The class set-up points the system database setting at
 * that database and runs the schema once. Each test then inserts rows through tran and term, logs
 * in an account, and looks up en_US texts through word. Each test uses its own project numbers and
 * account so that rows and cached results from other tests never answer its lookups. The reset
 * step clears the request context and the default-language setting on both sides of every test.
 */
package kd.bos.dataentity.resource;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.dataentity.resource.cache.PromptWordItemCache;
import kd.bos.lang.Lang;

/** Tenant prompt translations from the database (route base, H2 in memory); each test has its own account. */
class PromptWordCacheNewTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
	 * Without it the schema would vanish between the short-lived connections that sql opens.
	 */
	private static final String URL = "jdbc:h2:mem:prompt;DB_CLOSE_DELAY=-1";

	@BeforeAll
	static void createTables() throws SQLException {
		// The setting must be in place before the first lookup, so that the code under test opens
		// the same database the test fills.
		System.setProperty("db.url.sys", URL);
		// Runs once for the whole class, so every test shares these tables and must use project
		// numbers of its own.
		sql("RUNSCRIPT FROM 'classpath:/sql/schema.sql'");
	}

	@AfterAll
	static void dropSetting() {
		System.clearProperty("db.url.sys");
	}

	/**
	 * Runs both before and after each test, so a context or default language left by one test
	 * never reaches the next, whatever order they run in.
	 */
	@BeforeEach
	@AfterEach
	void reset() {
		RequestContext.set(null);
		System.clearProperty("inte.lang.default");
	}

	/**
	 * Opens and closes a fresh connection per statement and binds the parameters 1-based in the
	 * order given.
	 */
	private static void sql(String sql, Object... params) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	private static void tran(String project, String resId, String locale, String text) throws SQLException {
		sql("INSERT INTO T_INT_PROMPTWORDTRAN_L (fprojectnumber, fresid, flocaleid, ftranslation) VALUES (?, ?, ?, ?)",
				project, resId, locale, text);
	}

	/**
	 * Term rows are always stored for en_US, the only language word asks for.
	 */
	private static void term(String project, String resId, String text) throws SQLException {
		sql("INSERT INTO T_INT_PROMPTWORDTRAN_TERM (fprojectnumber, fresid, flocaleid, ftranslation) VALUES (?, ?, 'en_US', ?)",
				project, resId, text);
	}

	/**
	 * Every lookup asks for en_US; args fill the %s placeholders of whichever text is chosen.
	 */
	private static String word(String src, String resId, String project, Object... args) {
		return PromptWordCacheNew.getPromptWord(src, resId, Lang.en_US, project, args);
	}

	/**
	 * Tenant and user stay fixed and only the account varies, which is what keeps each test's
	 * cached entries apart.
	 */
	private static void login(String account) {
		RequestContext.set(new RequestContext("t1", account, "u1"));
	}

	@Test
	void termThenFileThenTranslationsThenMissingKey() throws SQLException {
		// Marks rmtest as an enabled term project; the term row for greet is only used because of
		// this row.
		sql("INSERT INTO t_cts_termproject (fnumber, fenable) VALUES ('rmtest', '1')");
		term("rmtest", "greet", "Term %s");
		tran("rmtest", "greet", "en_US", "Tran %s");
		tran("rmtest", "plain", "en_US", "Tran plain");
		tran("rmtest", "t2", "en_US", "Second %s");
		login("acc-main");
		// greet has both a term row and a translation row, and the term wins: "Term %s" with x
		// gives "Term x".
		assertEquals("Term x", word("你好%s", "greet", "rmtest", "x"));
		// plain has a translation row, but the project's resource file answers first with "Plain
		// text".
		assertEquals("Plain text", word("纯文本", "plain", "rmtest"));
		assertEquals("Second y", word("第二%s", "t2", "rmtest", "y"));
		// No term, file or table entry exists for none, so the source text is formatted: "缺%s"
		// with z gives "缺z".
		assertEquals("缺z", word("缺%s", "none", "rmtest", "z"));
		// With no source text either, the resId comes back wrapped in exclamation marks.
		assertEquals("!none!", word(null, "none", "rmtest"));
	}

	@Test
	void promptRowsOverridePlainRowsAndDefaultLanguageFillsGaps() throws SQLException {
		tran("pwover", "o1", "en_US", "Plain");
		// The row under the prompt- prefixed project number beats the row under the plain number
		// for the same resId o1.
		tran("prompt-pwover", "o1", "en_US", "Prompt");
		tran("pwover", "o2", "zh_TW", "預設");
		// Set before the account's first lookup because the default language is cached per
		// account; o2 has only a zh_TW row, which this setting lets stand in for en_US.
		System.setProperty("inte.lang.default", "zh_TW");
		login("acc-over");
		assertEquals("Prompt", word("源", "o1", "pwover"));
		assertEquals("預設", word("源", "o2", "pwover"));
	}

	@Test
	void designerProjectsAreCachedPerProjectAndOpenApiReadsEveryOpenapiProject() throws SQLException {
		tran("PrintModel", "p1", "en_US", "Print one");
		tran("openapi_a", "oa1", "en_US", "From a");
		tran("openapi_b", "ob1", "en_US", "From b");
		login("acc-des1");
		assertEquals("Print one", word("打印", "p1", "PrintModel"));
		// OpenApi_Annotation is answered from every project whose number starts with openapi_, so
		// both openapi_a and openapi_b keys are found.
		assertEquals("From a", word("甲", "oa1", "OpenApi_Annotation"));
		assertEquals("From b", word("乙", "ob1", "OpenApi_Annotation"));
		sql("UPDATE T_INT_PROMPTWORDTRAN_L SET ftranslation = 'Print two' WHERE fprojectnumber = 'PrintModel'");
		// A second account still sees "Print one", so designer projects are cached per project
		// rather than per account, until removeProjectKey drops PrintModel.
		login("acc-des2");
		assertEquals("Print one", word("打印", "p1", "PrintModel"));
		new PromptWordCacheNew().removeProjectKey(Set.of("PrintModel"));
		assertEquals("Print two", word("打印", "p1", "PrintModel"));
	}

	@Test
	void upkeepMakesNextLookUpReadAgain() throws SQLException {
		sql("INSERT INTO t_cts_termproject (fnumber, fenable) VALUES ('pwkeep', '1'), ('pwkeep2', '1')");
		term("pwkeep", "k1", "Term one");
		term("pwkeep2", "k4", "Other one");
		tran("pwkeep", "k2", "en_US", "Tran one");
		tran("pwkeep", "k3", "zh_TW", "繁一");
		tran("pwkeep", "k3", "zh_CN", "简一");
		System.setProperty("inte.lang.default", "zh_TW");
		login("acc-keep");
		PromptWordCacheNew cache = new PromptWordCacheNew();
		assertEquals("Term one", word("源", "k1", "pwkeep"));
		assertEquals("Tran one", word("源", "k2", "pwkeep"));
		assertEquals("繁一", word("源", "k3", "pwkeep"));
		assertEquals("Other one", word("源", "k4", "pwkeep2"));
		sql("UPDATE T_INT_PROMPTWORDTRAN_TERM SET ftranslation = 'Term two' WHERE fprojectnumber = 'pwkeep'");
		sql("UPDATE T_INT_PROMPTWORDTRAN_TERM SET ftranslation = 'Other two' WHERE fprojectnumber = 'pwkeep2'");
		sql("UPDATE T_INT_PROMPTWORDTRAN_L SET ftranslation = 'Tran two' WHERE fprojectnumber = 'pwkeep' AND fresid = 'k2'");
		// The database now holds new texts, but the cached values still answer.
		assertEquals("Term one", word("源", "k1", "pwkeep"));
		assertEquals("Tran one", word("源", "k2", "pwkeep"));
		cache.removeProjectKey(Set.of("pwkeep"));
		assertEquals("Term two", word("源", "k1", "pwkeep"));
		assertEquals("Tran two", word("源", "k2", "pwkeep"));
		// Dropping pwkeep also makes the other term project pwkeep2 of the same account be read
		// again.
		assertEquals("Other two", word("源", "k4", "pwkeep2"), "the account's other term projects are read again");

		sql("UPDATE T_INT_PROMPTWORDTRAN_L SET ftranslation = 'Tran three' WHERE fprojectnumber = 'pwkeep' AND fresid = 'k2'");
		// removeAll reports true and clears the cached translations, so the next lookup sees "Tran
		// three".
		assertTrue(cache.removeAll());
		assertEquals("Tran three", word("源", "k2", "pwkeep"));

		System.setProperty("inte.lang.default", "zh_CN");
		// k3 has no en_US row and the account's default language is still the cached zh_TW, so the
		// changed setting has no effect until removeAccountDefaultLang.
		assertEquals("繁一", word("源", "k3", "pwkeep"));
		PromptWordCacheNew.removeAccountDefaultLang();
		assertEquals("简一", word("源", "k3", "pwkeep"));
	}

	@Test
	void termsAreReadAgainAfterAFailedProjectListOrRemoveAll() throws SQLException {
		sql("INSERT INTO t_cts_termproject (fnumber, fenable) VALUES ('pwagain', '1')");
		term("pwagain", "a1", "Term a");
		login("acc-again");
		// Renaming the table makes reading the enabled term projects fail, so the lookup falls
		// back to the source text.
		sql("ALTER TABLE t_cts_termproject RENAME TO t_cts_termproject_off");
		try {
			assertEquals("源", word("源", "a1", "pwagain"));
		} finally {
			sql("ALTER TABLE t_cts_termproject_off RENAME TO t_cts_termproject");
		}
		// After the table is restored the term is found, so the failed read was not cached as an
		// empty project list.
		assertEquals("Term a", word("源", "a1", "pwagain"));
		assertTrue(PromptWordItemCache.removeAll());
		// After PromptWordItemCache.removeAll the terms are read again and still give "Term a".
		assertEquals("Term a", word("源", "a1", "pwagain"));
	}
}
