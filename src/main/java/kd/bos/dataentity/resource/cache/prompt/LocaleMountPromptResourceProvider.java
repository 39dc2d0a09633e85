/*
 * Resolves a prompt's translation from .properties files packed in jars under a configured mount
 * directory. A static scan maps each properties file name to the jar that holds it. get looks in
 * the prompt-<project>_<locale> bundle first. When that file or key is missing, normalLoadLogic
 * either returns the Chinese description or reads the original <project>_<locale> bundle, with a
 * zh_CN fallback for domainmodel/ projects. getResourceBundle finds a file's jar through the map,
 * loads the bundle and keeps it, or an empty marker, in one of two static caches. Misses return
 * NO_EXIST_WORDS, and found values are unescaped and formatted with the caller's args.
 */
package kd.bos.dataentity.resource.cache.prompt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.bundle.Resources;
import kd.bos.dataentity.resource.cache.PromptUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 提示词(地域挂载)多语言获取
 * 支持从挂载目录的jar包中加载资源文件
 */
public class LocaleMountPromptResourceProvider implements IPromptResourceProvider  {

    private static final Log logger = LogFactory.getLog(LocaleMountPromptResourceProvider.class);

    //properties文件名 -> 所在jar包名
    private static final HashMap<String, String> file2JarMap = new HashMap<>();
    /**
     * Configuration key for the directory of resource jars. An unset value or # turns off every
     * file lookup, so each bundle resolves to the empty marker.
     */
    private static final String SHARE_RESOURCE_JAR_PATH = "kd.meta_multi_lang.resource_path";
    private static final String IS_UPDATING = "sys.portal.isUpdating";
    /**
     * Refreshed from the system property by the listener registered in the static block.
     */
    private static String UPDATE_FLAG;

    /**
     * 没有资源文件时的标识
     */
    private static final ResourceBundle NONEXISTENT_BUNDLE = new ResourceBundle() {
        @Override
        public Enumeration<String> getKeys() {
            // Callers test for this marker by identity before reading a bundle; getKeys returns
            // null rather than an empty enumeration.
            return null;
        }
        @Override
        protected Object handleGetObject(String key) {
            return null;
        }
        @Override
        public String toString() {
            return "NONEXISTENT_BUNDLE";
        }
    };

    /**
     * Returned when no bundle holds the key; it is the same text the API provider returns for
     * missing words.
     */
    public static final String NOEXIST = "NO_EXIST_WORDS";

    /**
     * 元数据多语言前缀
     */
    public static final String METADATA = "domainmodel/";

    //提示词资源缓存
    private static final Map<String, ResourceBundle> bundleMapPrompt = new ConcurrentHashMap<>();

    /**
     * Prompt bundles and original project bundles are cached in separate maps. A cached marker
     * stops repeated jar scans for that name.
     */
    private static final Map<String, ResourceBundle> bundleMapProject = new ConcurrentHashMap<>();

    static {
        // The jar directory is scanned at class load. If the key is unset then, no map is built
        // and no listener is registered.
        String shareResourceJarPath = ConfigurationUtil.getString(SHARE_RESOURCE_JAR_PATH);
        if (shareResourceJarPath != null) {
            initFile2JarMap(shareResourceJarPath);
            UPDATE_FLAG = System.getProperty(IS_UPDATING);  // 获取当前系统属性
            ConfigurationUtil.observeChange(IS_UPDATING, new ConfigurationChangeListener() {
                @Override
                public void onChange(Object key, Object newValue) {
                    // 更新 UPDATE_FLAG 的值
                    UPDATE_FLAG = System.getProperty(IS_UPDATING);  // 获取当前系统属性
                    if(UPDATE_FLAG.equalsIgnoreCase("false")){
                    }
                }
            });
        }
    }

    @Override
    public String getPromptWordFromProp(String srcTran, String resId, Lang lang, String projectNum, Object... args) {
        return get(lang.getLocale(),projectNum,resId,srcTran, args);
    }

    /**
     * Example: project p with locale en_US looks in prompt-p_en_US; a missing file or key falls
     * through to normalLoadLogic.
     */
    private static String get(Locale locale, String project, String key, String desc, Object... args) {
        String resource = "";
        // Java's legacy code in_ID is rewritten to id_ID so the file name uses the current
        // Indonesian code.
        if (locale.toString().equalsIgnoreCase("in_ID")) {
            resource = "prompt-" + project + "_"+"id_ID";
        } else {
            resource = "prompt-" + project + '_' + locale;
        }

        ResourceBundle bundle = getResourceBundle(resource, locale, bundleMapPrompt);

        if (bundle == NONEXISTENT_BUNDLE) {
            return normalLoadLogic(locale, project, key, desc, args);
        } else {
            if (!bundle.containsKey(key)) {
                return normalLoadLogic(locale, project, key, desc, args);
            }
        }

        String s = StringEscapeUtils.unescapeJava(bundle.getString(key));
        return formatStrContent(s, key, desc, args);
    }

    private static String normalLoadLogic(Locale locale, String project, String key, String desc, Object... args) {
        // Metadata projects (prefix domainmodel/) skip the Chinese shortcut and always read the
        // original files.
        if (project.startsWith(METADATA)) {
            // 上述方法未找到元数据提示词, 需要查找原始元数据翻译文件
            return getOrigionProperties(locale, project, key, desc, args);
        }
        // For a non-metadata project in zh_CN, the description passed in is the answer.
        if (locale.toString().equalsIgnoreCase("zh_CN")) {
            return PromptUtils.format(desc, args);
        }
        return getOrigionProperties(locale, project, key, desc, args);
    }

    /**
     * Reads the original <project>_<locale> bundle. A metadata project with no file for a
     * non-Chinese locale falls back to its zh_CN file; every other miss returns NO_EXIST_WORDS.
     */
    private static String getOrigionProperties(Locale locale, String project, String key, String desc, Object... args) {
        String resourceOrigin = "";
        if (locale.toString().equalsIgnoreCase("in_ID")) {
            resourceOrigin = project +  "_" + "id_ID";
        } else {
            resourceOrigin = project + '_' + locale;
        }
        ResourceBundle bundle = getResourceBundle(resourceOrigin, locale,bundleMapProject);
        if (bundle == NONEXISTENT_BUNDLE) {
            // Example: domainmodel/x in en_US with no x_en_US file tries domainmodel/x_zh_CN and
            // returns the key's value if that file has it.
            if (!locale.toString().equalsIgnoreCase("zh_CN") && project.startsWith(METADATA)) {
                // 非简体中文没有资源文件时取简体中文
                bundle = getResourceBundle(project + '_' + Lang.zh_CN, Lang.zh_CN.getLocale(),bundleMapProject);
                if (bundle != NONEXISTENT_BUNDLE && bundle.containsKey(key)) {
                    String s = StringEscapeUtils.unescapeJava(bundle.getString(key));
                    return formatStrContent(s, key, desc, args);
                }
                return NOEXIST;
            } else {
                return NOEXIST;
            }
        } else {
            if (!bundle.containsKey(key)) {
                return NOEXIST;
            }
        }
        // 解码Java字符串中的转义序列,
        String s = StringEscapeUtils.unescapeJava(bundle.getString(key));
        return formatStrContent(s, key, desc, args);
    }

    /**
     * If formatting raises MissingResourceException, the missing-key text for the key is returned
     * when desc is blank, otherwise the formatted missing-key text for desc.
     */
    private static String formatStrContent(String str, String key, String desc, Object... args) {
        try {
            return PromptUtils.format(str, args);
        } catch (MissingResourceException e1) {
            return StringUtils.isBlank(desc) ? Resources.missBundleKey(key) : PromptUtils.format(Resources.missBundleKey(desc), args);
        }
    }

    //按资源名从缓存或挂载目录的jar包中获取ResourceBundle
    private static ResourceBundle getResourceBundle(String bundleName, Locale locale, Map bundleMap) {
        // Cached bundles, markers included, are returned without touching the file system.
        ResourceBundle bundle = (ResourceBundle) bundleMap.get(bundleName);
        if (bundle == null) {
            String shareResourceJarPath= ConfigurationUtil.getString(SHARE_RESOURCE_JAR_PATH);
            Path bundleNamePath = Paths.get(bundleName);
            bundleName = bundleNamePath.normalize().toString();
            // The mapping is keyed by bare file name, so "domainmodel/x_zh_CN" is found as "x_zh_CN.properties".
            String fileName = bundleNamePath.getFileName() + ".properties";
            // # works as an off switch, just like an unset key.
            if (shareResourceJarPath!=null && !"#".equalsIgnoreCase(shareResourceJarPath)) {
                final String finalBundleName = bundleName;
                // With no initdata key the map is taken as current. A file name absent from it
                // returns the marker without caching, so the map is consulted again on the next
                // call.
                if (file2JarMap.get("initdata") == null) {
                    //映射已初始化，直接按文件名查找jar包
                    if (file2JarMap.get(fileName) != null) {
                        // computeIfAbsent loads each name once, even with concurrent callers. It
                        // also caches the marker when the mapped jar no longer has the file.
                        bundle = (ResourceBundle) bundleMap.computeIfAbsent(bundleName,k->{
                            return loadPropertiesFromJars(shareResourceJarPath, finalBundleName, file2JarMap.get(fileName), locale);
                        });
                        return bundle;
                    }
                    return NONEXISTENT_BUNDLE;
                } else {
                    //存在 initdata 标记时重新初始化映射
                    initFile2JarMap(shareResourceJarPath);
                    bundle = (ResourceBundle) bundleMap.computeIfAbsent(bundleName,k->{
                        return loadPropertiesFromJars(shareResourceJarPath, finalBundleName, file2JarMap.get(fileName), locale);
                    });
                    return bundle;
                }
            } else {
                return NONEXISTENT_BUNDLE;
            }
        }

        return bundle;
    }

    //初始化jar包和properties关系，一个jar包有很多properties资源集合

    private static void initFile2JarMap(String jarDirectory) {
        // Get a File object for the directory
        File dir = new File(jarDirectory);

        // A missing or non-directory path leaves the map unchanged.
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        // List all files with the ".jar" extension
        File[] jarFiles = dir.listFiles((d, name) -> name.endsWith(".jar"));

        // listFiles returns null when the directory cannot be read.
        if (jarFiles == null) {
            return;
        }
        // Process each jar file
        for (File jarFile : jarFiles) {
            // A later jar overwrites an earlier one for the same file name, so with duplicates the
            // last jar listed wins. A jar that cannot be read is logged and skipped.
            try (JarFile jar = new JarFile(jarFile)) {
                // Enumerate all entries in the jar file
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    // Check if the entry is a .properties file
                    if (isPropertiesFile(entryName)) {
                        String fileName = extractFileName(entryName);
                        file2JarMap.put(fileName, jarFile.getName());
                    }
                }
            } catch (IOException e) {
                logger.error("Error reading jar file: " + jarFile.getName(), e);
            }
        }
        // Clears the rescan flag that getResourceBundle checks.
        file2JarMap.remove("initdata");
    }

    private static boolean isPropertiesFile(String entryName) {
        // 文件名以 .properties 结尾，且不包含 "META-INF"来控制
        return entryName.toLowerCase().endsWith(".properties") && !entryName.contains("META-INF");
    }

    /**
     * Example: resources/a/b_en_US.properties gives b_en_US.properties, the key form
     * getResourceBundle looks up.
     */
    private static String extractFileName(String entryName) {
        int lastSlash = entryName.lastIndexOf('/');
        if (lastSlash != -1) {
            return entryName.substring(lastSlash + 1);
        } else {
            return entryName;
        }
    }

    /**
     * Opens the mapped jar and loads the matching entry. A null jar name, a missing jar file, no
     * matching entry or a read error all give the marker, and read errors are logged.
     */
    private static ResourceBundle loadPropertiesFromJars(String basePath, String propertiesName, String jarName,
                                                          Locale locale) {
        if (jarName == null) {
            return NONEXISTENT_BUNDLE;
        }
        // The map holds bare jar names from File.getName, which are resolved here against the
        // directory.
        Path jarPath = Paths.get(basePath, jarName);
        if (!Files.exists(jarPath)) {
            return NONEXISTENT_BUNDLE;
        }
        try (JarFile jarFile = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Suffix match: the first entry in jar order whose name ends, at a "/", with the bundle name
                // plus ".properties" is used.
                if (!entry.isDirectory() && entry.getName().endsWith(".properties")
                        && ("/" + entry.getName()).endsWith("/" + propertiesName + ".properties")) {
                    // Loading has to happen inside the try, because the JarFile is closed when the
                    // try ends.
                    return loadPropertiesFromJarEntry(jarFile, entry, locale);
                }
            }
        } catch (Exception e) {
            logger.error("loadPropertiesFromJars: " + jarPath, e);
        }
        return NONEXISTENT_BUNDLE;
    }

    /**
     * getBundle is used only for its Control hooks: newBundle ignores the base name and locale and
     * reads the given entry as UTF-8 properties.
     */
    private static ResourceBundle loadPropertiesFromJarEntry(JarFile jarFile, JarEntry entry, Locale locale) {
        // 内容由 newBundle 直接从jar条目读取
        return ResourceBundle.getBundle("resources/" + entry.getName(), locale, new ResourceBundle.Control() {
            @Override
            public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
                    throws IOException {
                try (InputStream stream = jarFile.getInputStream(entry)) {
                    return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
                }
            }

            // TTL_DONT_CACHE: ResourceBundle keeps no copy and caching is left to the
            // bundle maps.
            @Override
            public long getTimeToLive(String baseName, Locale locale) {
                return TTL_DONT_CACHE;
            }

            @Override
            public boolean needsReload(String baseName, Locale locale, String format, ClassLoader loader, ResourceBundle bundle, long loadTime) {
                // Marking every bundle as stale keeps ResourceBundle from reusing an earlier load.
                return true;
            }
        });
    }
}
