/*
 * Reaches the "bos-res" service's ITaxNumberService through
 * DispatchServiceHelper.invokeBOSService, which is found by reflection. The class and method are
 * resolved once in the static block. If either is absent, class initialization fails and no method
 * here can run. Both public methods turn exceptions into a fallback value: the NO_EXIST_WORDS
 * marker or an empty map.
 */
package kd.bos.dataentity.resource.cache;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

import org.apache.log4j.Logger;

/**
 * 通过反射调用DispatchServiceHelper访问bos-res服务
 */
public class PromptDispatchServiceHelper {
	private static Logger logger = org.apache.log4j.Logger.getLogger(PromptDispatchServiceHelper.class);

	private static final Class<?> dispatchServiceHelperClass;
	private static final Method invokeBosServiceMethod;

	private static final String BOS_SERVICE_NAME = "bos-res";

	static {
		try {
			dispatchServiceHelperClass = Class.forName("kd.bos.servicehelper.DispatchServiceHelper");
			// The arguments are service name, interface name, method name and argument array. The
			// method is static, so invoke gets a null target.
			invokeBosServiceMethod = dispatchServiceHelperClass.getMethod("invokeBOSService", String.class, String.class, String.class, Object[].class);
			invokeBosServiceMethod.setAccessible(true);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			logger.error("PromptPatchServiceHelper Initialize Error", e);
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * 根据资源中key读取prompt单条值
	 *
	 * @param srcTran    翻译来源
	 * @param resId      prompt key
	 * @param lang       国际化语言
	 * @param projectNum project number
	 * @param dataArgs   参数
	 * @return prompt值，失败时返回NO_EXIST_WORDS
	 */
	public static String getPromptWordFromProp(String srcTran, String resId, Lang lang, String projectNum, Object... dataArgs) {
		try {
			// dataArgs is passed as a single element of the argument array, not spread out. A
			// non-String result fails the cast, and the catch below handles it.
			return (String) invokeBosServiceMethod.invoke(null, BOS_SERVICE_NAME, "ITaxNumberService", "getMultiResourceWord", new Object[]{srcTran, resId, projectNum, lang, dataArgs});
		} catch (Exception e) {
			logger.error("PromptPatchServiceHelper getPromptWordFromProp Error ：" + resId + projectNum, e);
		}
		// Reached only after an exception.
		return PromptResourceUtils.NOEXIST;
	}

	/**
	 * 获取该项目下所有prompt资源json内容
	 *
	 * @param projectNum project number
	 * @return prompt资源Map，失败时返回空Map
	 */
	public static Map<String, String> getPromptResourceMap(String projectNum, Lang lang) {
		try {
			// The cast is unchecked, so entry types are not verified here. Only exceptions give
			// the empty map, and a null result from the service is returned as null.
			return (Map<String, String>) invokeBosServiceMethod.invoke(null, BOS_SERVICE_NAME, "ITaxNumberService", "getMultiResourceMap", new Object[]{projectNum, lang});
		} catch (Exception e) {
			logger.error("PromptPatchServiceHelper getPromptResourceMap Error ：" + projectNum, e);
		}
		return new HashMap<>();
	}

}
