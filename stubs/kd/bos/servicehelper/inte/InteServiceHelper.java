// Stand-in for the platform's internationalisation service: the enabled languages are the system property
// "inte.lang.enabled" (comma-separated, default "zh_CN,en_US,zh_TW") and the default one "inte.lang.default"
// (default "zh_CN").
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InteServiceHelper {
	/** One entry per enabled language, with "number" (e.g. "en_US") and "isDefault". */
	public static List<Object> getEnabledLang() {
		String defaultLang = getDefaultLangNumber();
		List<Object> langs = new ArrayList<>();
		for (String number : System.getProperty("inte.lang.enabled", "zh_CN,en_US,zh_TW").split(",")) {
			Map<String, Object> lang = new LinkedHashMap<>();
			lang.put("number", number.trim());
			lang.put("isDefault", number.trim().equals(defaultLang));
			langs.add(lang);
		}
		return langs;
	}

	public static String getDefaultLangNumber() {
		return System.getProperty("inte.lang.default", "zh_CN");
	}
}
