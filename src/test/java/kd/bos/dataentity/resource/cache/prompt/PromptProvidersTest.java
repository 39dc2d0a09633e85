/*
 * Checks the prompt resource providers that read translations through a remote API, a mounted
 * folder of jars, a resource service or local files, and the factory that picks one per tenant. A
 * local PromptApiServer plays the API, holds entries per project, language and key, and counts
 * requests per path so tests can prove what was fetched or cached. Tenant settings are system
 * properties named API plus "." plus the tenant id, and the context chosen before each test
 * selects the tenant. Jars written to a temporary folder act as the mounted folder. The numbered
 * tests run in order; methods without @Order run after them.
 */
package kd.bos.dataentity.resource.cache.prompt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.cts.PromptApiServer;
import kd.bos.dataentity.resource.cache.PromptDispatchServiceHelper;
import kd.bos.encrypt.Encrypters;
import kd.bos.lang.Lang;
import kd.bos.util.ConfigurationUtil;

/** The access token and the block window are shared by all API providers, hence the order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PromptProvidersTest {
	/**
	 * Prefix of the per-tenant API setting; the tenant id of the request context is appended.
	 */
	private static final String API = "kd.meta_multi_lang.resource_api.config";
	private static final String PATH = "kd.meta_multi_lang.resource_path";
	/**
	 * The value a provider gives when it has no entry for the key, so the caller can fall back.
	 */
	private static final String NO = "NO_EXIST_WORDS";
	private static final String APP_TOKEN = "/api/getAppToken.do", LOGIN = "/api/login.do",
			GET = "/kapi/v2/cts/prompt/lang/getString";

	@TempDir
	static Path dir;
	static PromptApiServer server;

	@BeforeAll
	static void setUp() throws IOException {
		// The server accepts app pvapp with secret s3cret; entries use {0} placeholders.
		server = new PromptApiServer("pvapp", "s3cret").put("pvapi", "en_US", "greet", "Hello {0}")
				.put("pvapi", "en_US", "bye", "Bye").put("pvblock", "en_US", "k", "Translated");
		// pvt gets a working encoded setting, pvbad one with the wrong secret stored without
		// encoding, and pvhash just "#" encoded.
		System.setProperty(API + ".pvt", Encrypters.encode(config("s3cret")));
		System.setProperty(API + ".pvbad", config("wrong"));
		System.setProperty(API + ".pvhash", Encrypters.encode("#"));
		// The pvmount jar holds both a prompt- prefixed file and a plain project file, so the test
		// can show which one wins for greet.
		jar("pvmount.jar", "prompt-pvmount_en_US.properties", "greet=Hi {0}",
				"pvmount_en_US.properties", "greet=Hello {0}\nbye=Bye");
		// The metadata project pvmeta has only a zh_CN file, under resources/domainmodel.
		jar("pvmeta.jar", "resources/domainmodel/pvmeta_zh_CN.properties", "name=名称");
		jar("pvgone.jar", "prompt-pvgone_en_US.properties", "k=Gone");
		// Set only after the jars exist, because the folder is what the mount provider reads.
		System.setProperty(PATH, dir.toString());
	}

	@AfterAll
	static void tearDown() {
		server.close();
		RequestContext.set(null);
		for (String key : new String[] { API + ".pvt", API + ".pvbad", API + ".pvhash", PATH }) {
			System.clearProperty(key);
		}
	}

	@BeforeEach
	void context() {
		RequestContext.set(new RequestContext("pvt", "pvacc", "pvuser"));
	}

	/**
	 * Builds the JSON setting the API provider reads: the server's URL, app id, secret and account
	 * id.
	 */
	private static String config(String secret) {
		return "{\"domainUrl\":\"" + server.url() + "\",\"app\":\"pvapp\",\"appSecret\":\"" + secret
				+ "\",\"accountId\":\"pvacc\"}";
	}

	/**
	 * Entries come in name and content pairs written as UTF-8; an odd count would fail at
	 * entries[i + 1].
	 */
	private static void jar(String name, String... entries) throws IOException {
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(dir.resolve(name)))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new JarEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
	}

	/** A fresh copy of the factory class, so that its static set-up runs under the current settings. */
	private static Class<?> freshFactory() throws ClassNotFoundException {
		String name = PromptResourceFactory.class.getName();
		ClassLoader parent = PromptResourceFactory.class.getClassLoader();
		// The custom loader defines the factory class, and nested classes whose names share its
		// prefix, from the parent's bytes, and delegates every other class, so the factory's
		// static fields start afresh while the provider types stay shared with the test.
		return Class.forName(name, true, new ClassLoader(parent) {
			@Override
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				if (!n.startsWith(name)) {
					return super.loadClass(n, resolve);
				}
				// Holding the loading lock and checking findLoadedClass first keeps a class from
				// being defined twice, which would throw LinkageError.
				synchronized (getClassLoadingLock(n)) {
					Class<?> c = findLoadedClass(n);
					if (c != null) {
						return c;
					}
					try (InputStream in = parent.getResourceAsStream(n.replace('.', '/') + ".class")) {
						byte[] b = in.readAllBytes();
						return defineClass(n, b, 0, b.length);
					} catch (IOException e) {
						throw new ClassNotFoundException(n, e);
					}
				}
			}
		});
	}

	private static IPromptResourceProvider choice(Class<?> factory) throws ReflectiveOperationException {
		// Called by reflection because the fresh class is not the one this test was compiled
		// against; the cast works because the interface comes from the parent loader.
		return (IPromptResourceProvider) factory.getMethod("getResourceProvider").invoke(null);
	}

	@Test
	void factoryChoosesFromTenantSettingsAndAgainOnChange() throws Exception {
		// Tenant pvt has an encoded API setting, so the API provider is chosen.
		assertInstanceOf(APIPromptResourceProvider.class, choice(freshFactory()));
		RequestContext.set(new RequestContext("pvhash", "pvacc", "pvuser"));
		// "#" counts as unset once decoded, so the mounted folder wins
		assertInstanceOf(LocaleMountPromptResourceProvider.class, choice(freshFactory()));
		System.clearProperty(PATH);
		try {
			Class<?> factory = freshFactory();
			// With neither an API setting nor a folder the local file provider is chosen; the same
			// factory then follows later ConfigurationUtil changes, so the choice is made again on
			// each call.
			assertInstanceOf(LocalePromptResourceProvider.class, choice(factory));
			ConfigurationUtil.set(API, config("s3cret"));
			assertInstanceOf(APIPromptResourceProvider.class, choice(factory));
			ConfigurationUtil.set(API, null);
			assertInstanceOf(LocalePromptResourceProvider.class, choice(factory));
		} finally {
			// Restores the folder setting for the other tests even when an assertion fails.
			System.clearProperty(API);
			System.setProperty(PATH, dir.toString());
		}
	}

	@Test
	@Order(1)
	void apiBadTokenAnswerGivesSourceText() {
		// Tenant pvbad holds the wrong secret, so the provider gives up before any login or
		// getString request and formats the source text with Ann.
		RequestContext.set(new RequestContext("pvbad", "pvacc", "pvuser"));
		int logins = server.requests(LOGIN), gets = server.requests(GET);
		assertEquals("原文 Ann", new APIPromptResourceProvider().getPromptWordFromProp("原文 {0}", "k", Lang.en_US, "pvbad", "Ann"));
		assertEquals(logins, server.requests(LOGIN));
		assertEquals(gets, server.requests(GET));
	}

	@Test
	@Order(2)
	void apiLoadsProjectOnceWithOneToken() {
		APIPromptResourceProvider api = new APIPromptResourceProvider();
		int apps = server.requests(APP_TOKEN), logins = server.requests(LOGIN), gets = server.requests(GET);
		// One getString request loads the whole pvapi project, so greet and bye together cost a
		// single request.
		assertEquals("Hello Ann", api.getPromptWordFromProp("你好{0}", "greet", Lang.en_US, "pvapi", "Ann"));
		assertEquals("Bye", api.getPromptWordFromProp("再见", "bye", Lang.en_US, "pvapi"));
		assertEquals(gets + 1, server.requests(GET));
		// a miss asks once more, then is remembered
		assertEquals(NO, api.getPromptWordFromProp("缺", "none", Lang.en_US, "pvapi"));
		assertEquals(NO, api.getPromptWordFromProp("缺", "none", Lang.en_US, "pvapi"));
		// zh_CN is answered from the source text without any request.
		assertEquals("你好Ann", api.getPromptWordFromProp("你好{0}", "greet", Lang.zh_CN, "pvapi", "Ann"));
		assertEquals(gets + 2, server.requests(GET));
		// Across all these lookups only one app token and one login were needed.
		assertEquals(apps + 1, server.requests(APP_TOKEN));
		assertEquals(logins + 1, server.requests(LOGIN));
	}

	@Test
	@Order(3)
	void emptyProjectGivesNoEntries() {
		APIPromptResourceProvider api = new APIPromptResourceProvider();
		// The server answers errorCode 404 for pvnone, and one request covers both keys.
		int gets = server.requests(GET);
		// the server answers errorCode 404; the whole project is then remembered as empty
		assertEquals(NO, api.getPromptWordFromProp("甲", "a", Lang.en_US, "pvnone"));
		assertEquals(NO, api.getPromptWordFromProp("乙", "b", Lang.en_US, "pvnone"));
		assertEquals(gets + 1, server.requests(GET));
		MservicePromptResourceProvider ms = new MservicePromptResourceProvider();
		assertEquals(NO, ms.getPromptWordFromProp("甲", "a", Lang.en_US, "pvmsnone"));
		assertEquals(NO, ms.getPromptWordFromProp("乙", "b", Lang.en_US, "pvmsnone"));
	}

	@Test
	@Order(4)
	void apiTokenIsKeptPerConfigAndNeverEmpty() throws IOException {
		// a second API whose first login answers with an empty body
		AtomicInteger logins = new AtomicInteger();
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Serves data only to callers holding access token t2 and answers 403 otherwise; the first
		// login gives an empty body.
		other.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String res = path.equals(APP_TOKEN) ? "{\"status\":true,\"data\":{\"app_token\":\"a\"}}"
					: path.equals(LOGIN) ? (logins.getAndIncrement() == 0 ? "" : "{\"status\":true,\"data\":{\"access_token\":\"t2\"}}")
					: "t2".equals(ex.getRequestHeaders().getFirst("accessToken")) ? "{\"errorCode\":0,\"data\":{\"k\":\"Other\"}}"
					: "{\"errorCode\":403}";
			byte[] out = res.getBytes(StandardCharsets.UTF_8);
			// -1 tells HttpServer that no body follows, which is how the empty login answer is
			// sent.
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		other.start();
		String url = "http://" + other.getAddress().getHostString() + ':' + other.getAddress().getPort();
		System.setProperty(API + ".pvt2", Encrypters.encode(config("s3cret").replace(server.url(), url)));
		try {
			APIPromptResourceProvider api = new APIPromptResourceProvider();
			// The pvapi token from the earlier tests is still used under tenant pvt.
			assertEquals("Bye", api.getPromptWordFromProp("再见", "bye", Lang.en_US, "pvapi"));
			RequestContext.set(new RequestContext("pvt2", "pvacc", "pvuser"));
			// The empty login answer leaves no token, so the first lookup gives the source text
			// and the second logs in again, gets t2 and finds "Other".
			assertEquals("原文", api.getPromptWordFromProp("原文", "k", Lang.en_US, "pvother"));
			assertEquals("Other", api.getPromptWordFromProp("原文", "k", Lang.en_US, "pvother"));
		} finally {
			other.stop(0);
			System.clearProperty(API + ".pvt2");
		}
	}

	@Test
	@Order(5)
	void apiRetriesFailedPostsThenBlocks() {
		APIPromptResourceProvider api = new APIPromptResourceProvider();
		int gets = server.requests(GET);
		// One failed post is retried: the text is found after two getString requests.
		server.failPosts(1);
		assertEquals("Translated", api.getPromptWordFromProp("原文", "k", Lang.en_US, "pvblock"));
		assertEquals(gets + 2, server.requests(GET));
		server.failPosts(3);
		// Three failing attempts make the lookup give up with the source text, 2 + 3 = 5 requests
		// so far.
		assertEquals("原文", api.getPromptWordFromProp("原文", "k2", Lang.en_US, "pvblock"));
		assertEquals(gets + 5, server.requests(GET));
		// The project is now blocked, so the next lookup gives the source text without any
		// request.
		assertEquals("原文", api.getPromptWordFromProp("原文", "k2", Lang.en_US, "pvblock"));
		assertEquals(gets + 5, server.requests(GET));
	}

	@Test
	void mountReadsPromptThenProjectFilesFromJars() {
		LocaleMountPromptResourceProvider mount = new LocaleMountPromptResourceProvider();
		// The prompt- file wins over the project file for greet, while bye, found only in the
		// project file, still comes from there.
		assertEquals("Hi Ann", mount.getPromptWordFromProp("你好{0}", "greet", Lang.en_US, "pvmount", "Ann"));
		assertEquals("Bye", mount.getPromptWordFromProp("再见", "bye", Lang.en_US, "pvmount"));
		assertEquals(NO, mount.getPromptWordFromProp("缺", "none", Lang.en_US, "pvmount"));
		// zh_CN is answered from the source text rather than from the jars.
		assertEquals("再见", mount.getPromptWordFromProp("再见", "bye", Lang.zh_CN, "pvmount"));
		// metadata projects without a file for the language take the zh_CN file
		assertEquals("名称", mount.getPromptWordFromProp("名", "name", Lang.en_US, "domainmodel/pvmeta"));
	}

	@Test
	void mountWithMissingJarGivesNoEntry() throws IOException {
		LocaleMountPromptResourceProvider mount = new LocaleMountPromptResourceProvider();
		// With the jar gone, the provider reports no entry instead of failing.
		Files.delete(dir.resolve("pvgone.jar"));
		assertEquals(NO, mount.getPromptWordFromProp("原文", "k", Lang.en_US, "pvgone"));
	}

	@Test
	void mserviceAnswersFromResourceService() {
		MservicePromptResourceProvider ms = new MservicePromptResourceProvider();
		assertEquals("Hello Ann", ms.getPromptWordFromProp("你好{0}", "greet", Lang.en_US, "pvms", "Ann"));
		assertEquals(NO, ms.getPromptWordFromProp("缺", "none", Lang.en_US, "pvms"));
		assertEquals("你好Ann", ms.getPromptWordFromProp("你好{0}", "greet", Lang.zh_CN, "pvms", "Ann"));
		// The dispatch helper is expected to give the same answer as the resource-service
		// provider.
		assertEquals("Hello Ann", PromptDispatchServiceHelper.getPromptWordFromProp("你好{0}", "greet", Lang.en_US, "pvms", "Ann"));
	}
}
