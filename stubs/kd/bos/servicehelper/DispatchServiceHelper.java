// Stand-in for the platform's service dispatcher. It answers the resource service only ("bos-res",
// "ITaxNumberService": getMultiResourceMap and getMultiResourceWord) from the class path files
// resources/<project>_<lang>.properties and resources/prompt-<project>_<lang>.properties (read as UTF-8; a
// key of the prompt- file wins).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.resource.cache.PromptUtils;
import kd.bos.lang.Lang;

public class DispatchServiceHelper {
	public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
		if (!"bos-res".equals(appId) || !"ITaxNumberService".equals(serviceName)) {
			throw new IllegalArgumentException("No such service: " + appId + '/' + serviceName);
		}
		switch (methodName) {
		case "getMultiResourceMap":
			return getMultiResourceMap((String) args[0], (Lang) args[1]);
		case "getMultiResourceWord":
			return getMultiResourceWord((String) args[0], (String) args[1], (String) args[2], (Lang) args[3],
					(Object[]) args[4]);
		default:
			throw new IllegalArgumentException("No such method: " + serviceName + '.' + methodName);
		}
	}

	/** Every entry of the project for the language; empty when it has none. */
	private static Map<String, String> getMultiResourceMap(String project, Lang lang) {
		Map<String, String> words = new HashMap<>();
		load("resources/" + project + '_' + lang.name() + ".properties", words);
		load("resources/prompt-" + project + '_' + lang.name() + ".properties", words);
		return words;
	}

	/** The entry with its arguments filled; a miss gives the source text for zh_CN, else "NO_EXIST_WORDS". */
	private static String getMultiResourceWord(String srcTran, String resId, String project, Lang lang, Object[] args) {
		String word = getMultiResourceMap(project, lang).get(resId);
		if (word == null) {
			return lang == Lang.zh_CN ? PromptUtils.format(srcTran, args) : "NO_EXIST_WORDS";
		}
		return PromptUtils.format(word, args);
	}

	private static void load(String name, Map<String, String> words) {
		try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream(name)) {
			if (in != null) {
				Properties properties = new Properties();
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				properties.stringPropertyNames().forEach(key -> words.put(key, properties.getProperty(key)));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
