/*
 * Resolves localized prompt strings through PromptWordCacheNew, keyed by description, resource ID,
 * language and subsystem type. The current language comes from Lang.get(), and the per-thread
 * subsystem type is used by the overloads that take none. Locale-string builders produce one entry
 * per enabled language. That language list is fetched reflectively from the integration service
 * helper when a request context with an account exists, and otherwise falls back to zh_CN, en_US
 * and zh_TW. The deprecated format methods apply positional %n substitution after lookup.
 */
package kd.bos.dataentity.resource;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptAnnotationResourceUtils;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.log4j.Logger;

@SdkPublic
public final class ResManager {
	private static Logger logger = Logger.getLogger(ResManager.class);
	private static String subSystemType;
		
	private static String mClientPath;
	
	
	@ScriptDeprecated
	public static String getClientPath()
	{
		return mClientPath;
	}
	
	@ScriptDeprecated
	public static String getLanguage()
	{
		return Lang.get().getLocale().toString();
	}
	@ScriptDeprecated
	public static String getSubSystemType()
	{
		// The subsystem type is stored per thread, so a value set by setSubSystemTpe is seen only
		// by the thread that set it.
		return threadSubSystemType.get();		
	}
	
	private static ThreadLocal<String> threadSubSystemType = new ThreadLocal<String>();
	
	@ScriptDeprecated
	public static void setSubSystemTpe(String value)
	{		
		threadSubSystemType.set(value);
	}
	
	private static String mImageClientPath;	
	private static ImageDirectory enuImageSource = ImageDirectory.Gui;
		
	@ScriptDeprecated
	public static String getImageClientPath() {
		return mImageClientPath;
	}
	
	@ScriptDeprecated
	public static ImageDirectory getImageSource() {
		return enuImageSource;
	}

	@ScriptDeprecated
	public static void setImageSource(ImageDirectory value) {
		enuImageSource = value;
	}
		

	@ScriptDeprecated
	public static String LoadKDString(String description, String resourceID) {
		// If the current thread never set a subsystem type, the null type makes the lookup return
		// the description unchanged.
		return loadKDString(description, resourceID,getSubSystemType());
	}
	
	@ScriptDeprecated
	public static String loadKDString(String description, String resourceID, SubSystemType systemType, Object... args) {		
		// Resolves against the given subsystem type; a null type returns description unchanged.
		return loadKDString(description, resourceID, systemType == null ? null : systemType.toString(), args);
	}
		
	public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
		Lang lang = Lang.get();
		// A null systemType is tested before a null description, so with no type a null
		// description comes back as null; with a type it becomes "".
		if (systemType == null)
			return description;		
		if(description == null)
			return "";
		return PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType, args);
	}
	/**
	 * 按资源ID从资源文件读取描述后，获取当前语言的提示串
	 */
	public static String getKDString(String resourceID, String systemType, Object... args) {
		Lang lang = Lang.get();
		// Unlike loadKDString, a blank subsystem type or resource ID throws KDException with
		// paramError, and the description is read from the resource properties rather than
		// supplied.
		if (StringUtils.isBlank(systemType)) {
			throw new KDException(BosErrorCode.paramError,"systemType is empty of loadKDString call");
		}
		if(StringUtils.isBlank(resourceID)) {
			throw new KDException(BosErrorCode.paramError,"resourceID is empty of loadKDString call");
		}
		String description = PromptWordCacheNew.getDescOfProperties(resourceID, systemType);
		return PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType, args);
	}
	public static String loadKDString(Lang lang, String description, String resourceID, String systemType, Object... args) {
		
		if (systemType == null)
			return description;
		if(description == null)
			return "";
		// Same checks as the current-language overload, but resolves in the given language.
		return PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType, args);
	}

	public static LocaleString getLocaleString(String description, String resourceID, String systemType) {
		LocaleString localeString = new LocaleString();
		List<Lang> enableLangList = getEnableLangList();
		// Each enabled language adds one item keyed by lang.toString(), for example "en_US",
		// holding that language's prompt text.
		for (Lang lang : enableLangList) {
			localeString.setItem(lang.toString(),
					PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType));
		}
		return localeString;
	}
	private static List<Lang> getEnableLangList() {
		List<Lang> enableLangList = new ArrayList<>();
		try {
			// Without a request context or account ID, the three built-in languages are returned
			// without calling the service.
			if (RequestContext.get() == null || RequestContext.get().getAccountId() == null) {
				// 支持系统级
				enableLangList.add(Lang.zh_CN);
				enableLangList.add(Lang.en_US);
				enableLangList.add(Lang.zh_TW);
				return enableLangList;
			}
			ObjectMapper mapper = new ObjectMapper();
			Class clazz = Class.forName("kd.bos.servicehelper.inte.InteServiceHelper");
			Method method = clazz.getDeclaredMethod("getEnabledLang");
			method.setAccessible(true);
			List<Object> langList = (List<Object>) method.invoke(clazz.newInstance());

			for (Object langObj : langList) {
				// Each language object is serialized with Jackson and reparsed with fastjson into
				// a map, and its "number" entry becomes the Lang.
				String jsonString = mapper.writeValueAsString(langObj);
				HashMap map = JSON.parseObject(jsonString, HashMap.class);
				enableLangList.add(Lang.from(map.get("number").toString()));
			}
			logger.debug("getEnableLangList Return:" + enableLangList);
		} catch (Exception exception) {
			// 支持系统级
			enableLangList.add(Lang.zh_CN);
			enableLangList.add(Lang.en_US);
			enableLangList.add(Lang.zh_TW);
			logger.error("getEnableLangList:exception:" + exception);
		}
		return enableLangList;
	}

	@Deprecated
	@ScriptDeprecated
	public static String loadResFormat(String description, String resourceID, Object... args) {
		// Uses the current thread's subsystem type.
		return loadResFormat(description, resourceID, getSubSystemType(), args);
	}
	
	@Deprecated
	@ScriptDeprecated
	public static String loadResFormat(String description, String resourceID, SubSystemType systemType, Object... args) {
		return loadResFormat(description, resourceID, systemType.toString(), args);
	}

	@Deprecated
	@ScriptDeprecated
	public static String loadResFormat(String description, String resourceID, String systemType, Object... args) {
		
		String sResult = loadKDString(description, resourceID, systemType, args);
		
		// Placeholders are numbered from 1: with "a %1 b %2" and args ("x", 5), the result is "a x
		// b 5".
		int iCount = args.length;
		for (int i = 1; i <= iCount; i++) {
			sResult = sResult.replace("%" + i, String.valueOf(args[i - 1]));
		}

		return sResult;
	}

	@Deprecated
	@ScriptDeprecated
	public static String LoadResFormat(String description, String resourceID, String sLanguage, SubSystemType systemType, Object... args) {
		String sResult = PromptWordCacheNew.getPromptWord(description, resourceID, Lang.from(sLanguage), systemType.toString(), args);
		// Null args skip substitution; the language is taken from the given string rather than the
		// current thread.
		if (args != null) {
			int iCount = args.length;
			for (int i = 1; i <= iCount; i++) {
				sResult = sResult.replace("%" + i, String.valueOf(args[i - 1]));
			}
		}
		return sResult;
	}

	@ScriptDeprecated
	public static String loadKDStringExt(String description, String resourceID, String systemType, Object... args) {
		Lang lang = Lang.get();
		if (systemType == null)
			return description;
		String message = "";
		try {
			// The resolved message is passed reflectively to MMPMsgUtils.getMessageInfo. If
			// loading the class or the call fails, the plain resolved message is returned, or ""
			// if the lookup itself threw.
			message = PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType, args);
			Class clazz = Class.forName("kd.bos.form.i18n.MMPMsgUtils");
			Method method = clazz.getDeclaredMethod("getMessageInfo", String.class, String.class, String.class);
			method.setAccessible(true);
			return (String) method.invoke(clazz.newInstance(), message, resourceID, systemType);
		} catch (Exception e) {
			logger.error("loadKDStringExt Error", e);
			return message;
		}
	}

	@ScriptDeprecated
	public static ResourceBundle getOpenApiAnnotationResourceBundle(Locale locale) {
		// Converts the Locale through its toString form; for example, Locale.US gives "en_US".
		Lang lang = Lang.from(locale.toString());
		logger.info("getOpenApiAnnotationResourceBundle :" + locale);
		return PromptAnnotationResourceUtils.get(lang);
	}

	@ScriptDeprecated
	public static LocaleString getOpenApiAnnotationLocaleString(String key) {
		LocaleString localeString = new LocaleString();
		List<Lang> enableLangList = getEnableLangList();
		for (Lang lang : enableLangList) {
			// Each enabled language adds the value of the key from that language's annotation
			// resource bundle.
			localeString.setItem(lang.toString(),
					PromptAnnotationResourceUtils.get(lang).getString(key));
		}
		return localeString;
	}
}
