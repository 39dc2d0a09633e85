// Stand-in for the platform's login language context: the default language is the system property
// "login.lang.default" (e.g. "en_US"), none when unset.
package kd.bos.login.lang;

import kd.bos.lang.Lang;

public class LangContext {
	public static Lang getDefaultLang() {
		return Lang.from(System.getProperty("login.lang.default"));
	}
}
