/*
 * Builds OpenAPI annotation text bundles for a language by merging every
 * openapi_*_<lang>.properties file found directly under any "resources/" directory on the class
 * path, whether in a jar or on disk. getResourceBundle does the scan once per language string and
 * caches the merged bundle, and loadProperties reads the matching files of one directory into the
 * shared Properties. For zh_CN, get returns that cached bundle as is. For any other language it
 * uses the zh_CN keys as the key list and asks PromptWordCacheNew for each translation, building a
 * new bundle on every call.
 */
package kd.bos.dataentity.resource.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.bundle.KDPropertyResourceBundle;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 提示词资源加载工具类
 */
public class PromptAnnotationResourceUtils {
	private static final Log logger = LogFactory.getLog(PromptAnnotationResourceUtils.class);
	private static final ResourceBundle NONEXISTENT_BUNDLE = new ResourceBundle() {
		public Enumeration<String> getKeys() {
			return null;
		}

		protected Object handleGetObject(String key) {
			return null;
		}

		public String toString() {
			return "NONEXISTENT_BUNDLE";
		}
	};
	/**
	 * Same marker text as PromptResourceUtils.NOEXIST.
	 */
	public final static String NOEXIST = "NO_EXIST_WORDS";
	/**
	 * Keyed by lang.toString(). Entries are never removed, and a failed load is cached as an empty
	 * bundle.
	 */
	private static final Map<String, ResourceBundle> bundleMap = new ConcurrentHashMap<>();
	public static final String OPENAPI_ANNOTATION = "OpenApi_Annotation";


	/**
	 * 从 resources/ 目录下加载所有 properties 文件并合并
	 * @param bundleName (未使用，仅标识)
	 * @param lang 当前语言
	 * @param bundleMap 缓存 Map
	 * @return 合并后的 ResourceBundle
	 */
	private static ResourceBundle getResourceBundle(String bundleName, Lang lang,
													Map<String, ResourceBundle> bundleMap) {
		// 使用 lang 作为 key 来缓存（确保不同语言有不同的 Bundle）
		return bundleMap.computeIfAbsent(lang.toString(), k -> {
			try {
				Properties resultProperties = new Properties();

				// 遍历 resources/ 下的所有资源（兼容 jar 包和 exploded 模式）
				Enumeration<java.net.URL> resources = PromptAnnotationResourceUtils.class
						.getClassLoader()
						.getResources("resources/");

				// getResources yields one URL per class path root that has a resources/ entry, and
				// all of them merge into one Properties.
				while (resources.hasMoreElements()) {
					java.net.URL resourceUrl = resources.nextElement();
					// 判断是否在 jar 包中
					String urlPath = resourceUrl.getPath();
					// A jar URL path looks like "file:/x/app.jar!/resources/". Splitting it at
					// "!/" gives the jar URI "file:/x/app.jar" and the inner path "resources/".
					if (urlPath.contains("!/")) {
						// jar 包模式：需要使用 FileSystem 来访问
						String[] parts = urlPath.split("!/");
						java.nio.file.Path jarPath = java.nio.file.Paths.get(new java.net.URI(parts[0]));
						String resource = parts[1];
						// The jar file system is closed when this block ends, so loadProperties
						// must finish reading inside it.
						try (java.nio.file.FileSystem fs = java.nio.file.FileSystems.newFileSystem(jarPath, (ClassLoader) null)) {
							Path resourcePath = fs.getPath(resource);
							loadProperties(lang, resultProperties, resourcePath);
						}
					} else {
						// 普通文件系统模式
						Path resourcePath = java.nio.file.Paths.get(resourceUrl.toURI());
						loadProperties(lang, resultProperties, resourcePath);
					}
				}

				return new KDPropertyResourceBundle(resultProperties);
			} catch (Exception e) {
				logger.error("getResourceBundle", e);
				// 返回空的 Properties
				Properties properties = new Properties();
				return new KDPropertyResourceBundle(properties);
			}
		});
	}

	/**
	 * 加载指定路径下的 properties 文件
	 * @param lang 语言
	 * @param properties 目标 Properties
	 * @param resourcePath 资源路径
	 * @throws IOException IO 异常
	 */
	private static void loadProperties(Lang lang, Properties properties, Path resourcePath) throws IOException {
		// For zh_CN the glob is "openapi_*_zh_CN.properties", which matches
		// openapi_tax_zh_CN.properties. It only looks at direct children of the directory.
		String localeStr = "_" + lang.toString();
		try (DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream(
				resourcePath, "openapi_*" + localeStr + ".properties")) {
			for (Path path : stream) {
				try (InputStream inputStream = java.nio.file.Files.newInputStream(path);
					 InputStreamReader reader = new InputStreamReader(inputStream, java.nio.charset.StandardCharsets.UTF_8)) {
					// Each load adds to the same Properties. For a duplicate key the last file
					// read wins, and the directory stream gives no fixed order.
					properties.load(reader);
				}
			}
		}
	}

	public static ResourceBundle get(Lang lang) {
		// 中文直接返回原始资源
		if (lang.toString().equalsIgnoreCase("zh_CN")) {
			// The language check ignores case.
			return getResourceBundle(OPENAPI_ANNOTATION, lang, bundleMap);
		}
		// 以中文资源的key为基准，逐条获取目标语言的翻译
		Lang zhLang = Lang.from("zh_CN");
		// The zh_CN bundle is loaded, or taken from the cache, even when only another language is
		// wanted.
		ResourceBundle zhCNBundle = getResourceBundle(OPENAPI_ANNOTATION, zhLang, bundleMap);
		Set<String> keys = zhCNBundle.keySet();

		Properties properties = new Properties();
		for (String key : keys) {
			// The Chinese text is passed along with the key, language and bundle name.
			String value = PromptWordCacheNew.getPromptWord(zhCNBundle.getString(key), key, lang, OPENAPI_ANNOTATION);
			// Properties rejects null values, so a null translation would make put throw
			// NullPointerException.
			properties.put(key, value);
		}
		return new KDPropertyResourceBundle(properties);
	}
}
