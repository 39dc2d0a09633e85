/*
 * Fills message arguments into text: positional braces first, then printf-style markers.
 */
package kd.bos.dataentity.resource.cache;

import java.util.IllegalFormatException;

/** 提示语参数填充 */
public final class PromptUtils {
	private PromptUtils() {
	}

	/**
	 * Fills the arguments into the text: "{0}", "{1}"... by position, then "%s"/"%1$s" markers through
	 * String.format. Without arguments the text comes back as is; so do "%" markers that the arguments do not
	 * fit (e.g. "%1" left for the caller to replace).
	 */
	public static String format(String text, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		String s = text;
		for (int i = 0; i < args.length; i++) {
			// Example: "{0} of {1}" with ("a", 2) becomes "a of 2"; a null argument is written as
			// "null".
			s = s.replace("{" + i + "}", String.valueOf(args[i]));
		}
		// An argument can bring a '%' in itself, e.g. "50%"; formatting then fails and the
		// brace-filled text is returned.
		if (s.indexOf('%') < 0) {
			return s;
		}
		try {
			return String.format(s, args);
		} catch (IllegalFormatException e) {
			return s;
		}
	}
}
