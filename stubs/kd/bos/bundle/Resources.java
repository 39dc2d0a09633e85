// Stand-in for the platform's resource bundle helper: argument filling, the missing-bundle and missing-key
// texts, and look-ups in resources/<project>_<locale>.properties on the class path (read as UTF-8).
package kd.bos.bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.cache.PromptUtils;

public final class Resources {
	/** Loaded files by resource name; a missing file is kept as an empty Properties. */
	private static final Map<String, Properties> FILES = new ConcurrentHashMap<>();

	private Resources() {
	}

	/** Fills the arguments into the text, as the project's prompt strings do. */
	public static String format(String text, Object... args) {
		return PromptUtils.format(text, args);
	}

	/** Text shown when no bundle holds a translation: the source text itself. */
	public static String missBundle(String text) {
		return text;
	}

	/** Text shown for a key that no bundle holds. */
	public static String missBundleKey(String key) {
		return "!" + key + "!";
	}

	/** The key's text in resources/<project>_<locale>.properties, else desc; arguments filled either way. */
	public static String get(Locale locale, String project, String key, String desc, Object... args) {
		String text = FILES.computeIfAbsent("resources/" + project + '_' + locale + ".properties", Resources::load)
				.getProperty(key);
		return format(text == null ? desc : text, args);
	}

	private static Properties load(String name) {
		Properties properties = new Properties();
		try (InputStream in = Resources.class.getClassLoader().getResourceAsStream(name)) {
			if (in != null) {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}
}
