/*
 * Resolves prompt text for a locale and project from UTF-8 properties files under resources/ on
 * the class path. It keeps two caches: bundleMapPrompt for "prompt-<project>_<locale>" files and
 * bundleMapProject for "<project>_<locale>" files. The five-argument get tries the prompt file
 * first. If the file or key is missing, it either formats desc directly (zh_CN, non-designer
 * projects) or falls back to the project file through getOrigionProperties. Lookups that find
 * nothing return the NOEXIST marker instead of null. The locale string "in_ID" maps to files with
 * the suffix "_id_ID".
 */
package kd.bos.dataentity.resource.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * @Description prompt资源加载工具
 */
public class PromptResourceUtils {
	private static final Log logger = LogFactory.getLog(PromptResourceUtils.class);
	/**
	 * Sentinel for a missing or unreadable file, compared by identity. It is cached too, so a
	 * missing file is not probed again.
	 */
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
	public final static String NOEXIST = "NO_EXIST_WORDS";
	private static final Map<String, ResourceBundle> bundleMapPrompt = new ConcurrentHashMap<>();
	private static final Map<String, ResourceBundle> bundleMapProject = new ConcurrentHashMap<>();

	private static final boolean PROPERTIES_FLAG = false;

	/**
	 * For these projects, get always falls back to the project file, even for zh_CN, instead of
	 * returning desc.
	 */
	private static final Set<String> designerFile = new HashSet<>();

	static {
		designerFile.add("BalanceModel");
		designerFile.add("EarlyWarnModel");
		designerFile.add("BalanceUpdateModel");
		designerFile.add("BillFormModel");
		designerFile.add("WarnScheduleModel");
		designerFile.add("ReportQueryListModel");
		designerFile.add("DynamicFormModel");
		designerFile.add("LogBillFormModel");
		designerFile.add("AppModel");
		designerFile.add("MobUserGuideFormModel");
		designerFile.add("PermissomModel");
		designerFile.add("MobileFormModel");
		designerFile.add("UserGuideFormModel");
		designerFile.add("MobileListModel");
		designerFile.add("WriteBackRuleModel");
		designerFile.add("ParamterModel");
		designerFile.add("BillListCardViewModel");
		designerFile.add("CardModel");
		designerFile.add("CarEntryMenuModel");
		designerFile.add("ConvertRuleModel");
		designerFile.add("QueryListModel");
		designerFile.add("PrintModel");
		designerFile.add("MobileBillFormModel");
		designerFile.add("WidgetFormModel");
		designerFile.add("ReportFormModel");
		designerFile.add("ValidationType");
		designerFile.add("OpBizRuleType");
		designerFile.add("AbstractWorkflowModel");
		designerFile.add("BizFlowModel");
		designerFile.add("WorkflowModel");
	}

	private static ResourceBundle getResourceBundle(String bundleName, Locale locale, Map bundleMap) {
		// 先走缓存
		ResourceBundle bundle = (ResourceBundle) bundleMap.get(bundleName);
		if (bundle == null) {
			java.nio.file.Path bundleNamePath = java.nio.file.Paths.get(bundleName);
			bundleName = bundleNamePath.normalize().toString();
			String finalBundleName = bundleName;
			bundle = (ResourceBundle) bundleMap.computeIfAbsent(bundleName, (k) -> {
				try {
					// 资源文件不存在则直接返回NONEXISTENT_BUNDLE
					URL url = PromptResourceUtils.class.getClassLoader()
							.getResource("resources/" + finalBundleName + ".properties");
					// The exact file, locale suffix included, must exist, or the sentinel is
					// cached.
					if (url == null) {
						logger.error("未找到资源文件：" + finalBundleName);
						return NONEXISTENT_BUNDLE;
					} else {
						// The base name already carries the locale suffix. The Control reads each
						// candidate file through a UTF-8 reader, and requireNonNull turns a
						// missing candidate into an exception instead of a null stream.
						return ResourceBundle.getBundle("resources/" + finalBundleName, locale,
								// 按UTF-8编码读取properties文件
								new ResourceBundle.Control() {
									@Override
									public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException {
										String bundleName = toBundleName(baseName, locale);
										String resourceName = toResourceName(bundleName, "properties");
										try (InputStream stream = Objects.requireNonNull(loader.getResourceAsStream(resourceName))) {
											return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
										}
									}
								}
						);
					}
				} catch (Exception e) {
					logger.error("获取资源文件失败：" + finalBundleName, e);
					// Load errors are cached as the sentinel as well.
					return NONEXISTENT_BUNDLE;
				}
			});
		}
		return bundle;
	}

	public static String get(Locale locale, String project, String key, String desc, Object... args) {

		String resource = "";
		// For example, en_US with project demo gives "prompt-demo_en_US", and in_ID gives
		// "prompt-demo_id_ID".
		if (locale.toString().equalsIgnoreCase("in_ID")) {
			resource = "prompt-" + project + "_id_ID";
		} else {
			resource = "prompt-" + project + '_' + locale;
		}
		ResourceBundle bundle = getResourceBundle(resource, locale, bundleMapPrompt);
		if (bundle == NONEXISTENT_BUNDLE) {
			if (designerFile.contains(project)) {
				return getOrigionProperties(locale, project, key, desc, args);
			}
			if (locale.toString().equalsIgnoreCase("zh_CN")) {
				// For zh_CN, desc is itself the text, so it is formatted with args.
				return PromptUtils.format(desc, args);
			}
			// Other languages try the project file, which may return NOEXIST.
			return getOrigionProperties(locale, project, key, desc, args);
		} else {
			String s = null;
			try {
				// A present file without this key follows the same fallback order as a missing
				// file.
				if (!bundle.containsKey(key)) {
					// 暂未翻译prompt回退
					if (designerFile.contains(project)) {
						return getOrigionProperties(locale, project, key, desc, args);
					}
					if (locale.toString().equalsIgnoreCase("zh_CN")) {
						return PromptUtils.format(desc, args);
					}
					return getOrigionProperties(locale, project, key, desc, args);
				}
				s = StringEscapeUtils.unescapeJava(bundle.getString(key));
				return PromptUtils.format(s, args);
			} catch (MissingResourceException ex) {
				// Without desc the key is passed to missBundleKey. Otherwise desc is passed and
				// the result is formatted with args.
				return desc == null ? Resources.missBundleKey(key) : PromptUtils.format(Resources.missBundleKey(desc), args);
			}
		}
	}

	/**
	 * Same locale suffix rule, but no "prompt-" prefix and the project cache. A missing file or
	 * key gives NOEXIST, never desc.
	 */
	private static String getOrigionProperties(Locale locale, String project, String key, String desc, Object... args) {
		String resourceOrigin;
		if (locale.toString().equalsIgnoreCase("in_ID")) {
			resourceOrigin = project + "_id_ID";
		} else {
			resourceOrigin = project + '_' + locale;
		}
		ResourceBundle bundle = getResourceBundle(resourceOrigin, locale, bundleMapProject);
		if (bundle == NONEXISTENT_BUNDLE) {
			return PromptResourceUtils.NOEXIST;
		} else {
			String s = null;
			try {
				if (!bundle.containsKey(key)) {
					return PromptResourceUtils.NOEXIST;
				}
				s = StringEscapeUtils.unescapeJava(bundle.getString(key));
				return PromptUtils.format(s, args);
			} catch (MissingResourceException e) {
				return desc == null ? Resources.missBundleKey(key) : PromptUtils.format(Resources.missBundleKey(desc), args);
			}
		}
	}

	// prompt资源值
	public static String get(Locale locale, String project, String key) {
		// 资源名称：agent-master_en_US
		ResourceBundle bundle = getResourceBundle(project + '_' + Lang.from(locale), locale, bundleMapProject);
		if (bundle != NONEXISTENT_BUNDLE && bundle.containsKey(key)) {
			// The value is unescaped but not formatted.
			return StringEscapeUtils.unescapeJava(bundle.getString(key));
		}
		return PromptResourceUtils.NOEXIST;
	}

	/**
	 * 返回ResourceBundle
	 * @param project 项目名称
	 * @param locale 语言环境
	 * @return 对应的ResourceBundle，不存在时返回NONEXISTENT_BUNDLE
	 */

	public static ResourceBundle getResourceBundle(String project, Locale locale) {

		// Returns the cached project bundle, or the sentinel. getString on the sentinel throws
		// MissingResourceException, since it resolves no key.
		String resourceOrigin;
		if (locale.toString().equalsIgnoreCase("in_ID")) {
			resourceOrigin = project + "_id_ID";
		} else {
			resourceOrigin = project + '_' + locale;
		}
		return getResourceBundle(resourceOrigin, locale, bundleMapProject);
	}
}
