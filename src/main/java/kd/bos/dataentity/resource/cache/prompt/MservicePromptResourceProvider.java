/*
 * Returns translated prompt text for a project and language. The zh_CN locale gets the source
 * text; other locales are read from a per-project local memory cache that is filled in bulk from
 * the dispatch service. Word keys take the form resId#languageName. A marker stored under
 * projectNum+languageName records that the project has no bundle. The string NO_EXIST_WORDS is
 * both cached for missing words and returned to the caller.
 */
package kd.bos.dataentity.resource.cache.prompt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.PromptDispatchServiceHelper;
import kd.bos.dataentity.resource.cache.PromptUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MservicePromptResourceProvider implements IPromptResourceProvider {

    private static final Log log = LogFactory.getLog(MservicePromptResourceProvider.class);
    /**
     * Holds one local memory cache per project number, created on first use and shared by all
     * threads and languages of that project.
     */
    private static final Map<String, LocalMemoryCache> accountProjectLocalCacheMap = new ConcurrentHashMap<>();
    private static int MAX_ELEMENTS_IN_MEMORY = 400000;
    private static final String NONEXISTENT_BUNDLE = "NONEXISTENT_BUNDLE";

    @Override
    public String getPromptWordFromProp(String srcTran, String resId, Lang lang, String projectNum, Object... args) {
        String language = lang.name();
        // Chinese requests bypass every cache: the source text is formatted with the arguments and
        // returned.
        if (lang.getLocale().toString().equalsIgnoreCase("zh_CN")) {
            log.debug("资源ID：" + resId + "，环境语言为：zh_CN，返回中文");
            return PromptUtils.format(srcTran, args);
        }
        // 按照projectNum缓存 再按照resId缓存
        LocalMemoryCache localMemoryCache = accountProjectLocalCacheMap.computeIfAbsent(projectNum, (key) -> {
            // Each new project cache gets a timeout of 3600 and room for up to
            // MAX_ELEMENTS_IN_MEMORY items.
            CacheConfigInfo configInfo = new CacheConfigInfo();
            configInfo.setTimeout(3600);
            configInfo.setMaxItemSize(MAX_ELEMENTS_IN_MEMORY);
            return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18n-prompt", key, configInfo);
        });
        // For example, resource id R with a language whose name is en_US gives the key R#en_US,
        // which is the same form the fill loop below writes.
        String resKey = resId + '#' + language;
        String trans = (String) localMemoryCache.get(resKey);
        if (trans != null && !"NO_EXIST_WORDS".equals(trans)) {// localCache上有数据了
            log.debug("资源ID：" + resId + "，环境语言为：" + language + "，返回localMemoryCache译文");
            return PromptUtils.format(trans, args);
        } else if ("NO_EXIST_WORDS".equals(trans)) {
            log.debug("资源ID：" + resId + "，环境语言为：" + language + "，PromptResourceUtils.NO_EXIST");
            return "NO_EXIST_WORDS";
        }

        // localMemory无 多语服务分析
        Object bundle = localMemoryCache.get(projectNum + language);
        // Any value under projectNum+language means an earlier fetch found no bundle, so the
        // service is not called again while that entry stays cached.
        if (bundle != null) {
            log.debug("资源ID：" + resId + "，环境语言为：" + language + "，localMemoryCache.NO_EXIST");
            return "NO_EXIST_WORDS";
        }

        // Every returned entry is cached, not just the requested one, so later lookups for this
        // project and language hit the cache; the match against resKey ignores case.
        Map<String, String> resourceMap = PromptDispatchServiceHelper.getPromptResourceMap(projectNum, lang);
        // 有资源
        if (resourceMap.size() > 0) {
            for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
                // 填满缓存
                localMemoryCache.put(entry.getKey() + '#' + language, entry.getValue());
                // 找出目标数据
                if (resKey.equalsIgnoreCase(entry.getKey() + '#' + language)) {
                    trans = entry.getValue();
                }
            }
        } else { // 没有该项目
            localMemoryCache.put(projectNum + language, NONEXISTENT_BUNDLE);
        }
        // An empty or absent translation is remembered as NO_EXIST_WORDS under resKey, so the next
        // call for it returns early from the cache.
        if (StringUtils.isEmpty(trans)) { // 填缓存之后目标仍为空，put NO_EXIST
            log.debug("资源ID：" + resId + "，环境语言为：" + language + "，localMemoryCache.NO_EXIST，resKey put no_exist");
            localMemoryCache.put(resKey, "NO_EXIST_WORDS");
            return "NO_EXIST_WORDS";
        }
        log.debug("资源ID：" + resId + "，环境语言为：" + language + "，返回译文；");
        return PromptUtils.format(trans, args);
    }
}
