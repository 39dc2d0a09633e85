// Stand-in for the platform's language enum: the current language is kept per thread (zh_CN when
// none is set), and the default language is zh_CN.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
	zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US), zh_TW(Locale.TRADITIONAL_CHINESE),
	ja_JP(Locale.JAPAN), id_ID(new Locale("in", "ID"));

	private static final ThreadLocal<Lang> CURRENT = new ThreadLocal<>();
	private final Locale locale;

	Lang(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	public static Lang get() {
		Lang lang = CURRENT.get();
		return lang == null ? zh_CN : lang;
	}

	public static void set(Lang lang) {
		CURRENT.set(lang);
	}

	public static Lang defaultLang() {
		return zh_CN;
	}

	/** Accepts "zh_CN" as well as "zh-CN"; an unknown name gives null. */
	public static Lang from(String name) {
		if (name == null) {
			return null;
		}
		String n = name.replace('-', '_');
		for (Lang lang : values()) {
			if (lang.name().equalsIgnoreCase(n) || lang.locale.toString().equalsIgnoreCase(n)) {
				return lang;
			}
		}
		return null;
	}

	public static Lang from(Locale locale) {
		return locale == null ? null : from(locale.toString());
	}
}
