/*
 * Resolves the localized text of a program prompt for a resource id, language and project, trying
 * sources in a fixed order: the property-based resource provider for listed projects or when there
 * is no user context, then the term-replacement cache, then the provider again, and last the
 * translations bulk-loaded from T_INT_PROMPTWORDTRAN_L. Loaded rows go into per tenant-project
 * local caches keyed resId#language. Side maps record which keys a load produced, whether a key
 * was fully loaded, and each tenant's default language, which serves as the fallback. A
 * thread-local barrier set during database queries makes nested lookups on the same thread return
 * missing-text output instead of loading again. The remove methods drop this state so the next
 * lookup reloads it.
 */
package kd.bos.dataentity.resource.cache;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.cache.prompt.PromptResourceFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

/**
 *
 * @Description 程序提示语缓存
 */
@SuppressWarnings({ "rawtypes" ,"unchecked", "unused"})
public final class PromptWordCacheNew {
    private static Logger logger = Logger.getLogger(PromptWordCacheNew.class);
    /* 项目已加载标识 */
    private static final String PROJECT_LOADED_KEY = "__LOADED__";
    /* 加载栅栏 */
    private static final ThreadLocal<Boolean> threadLoadingBarrier = ThreadLocals.create();
    /* 租户下的项目全量本地缓存*/
    private static final Map<String, LocalMemoryCache> accountProjectLocalCacheMap = new ConcurrentHashMap<>()  ;

    // Per cache key (tenant-project or designer project), every resId#locale key produced by a
    // load mapped to "1", plus PROJECT_LOADED_KEY with an empty value once the first full load
    // finished. It lets a lookup tell a key the database lacks from one that was never loaded, and
    // the inner map doubles as the lock for loading that key.
    private static final Map<String, Map<String, String>> accountProjectSpecialKeyMap = new ConcurrentHashMap<>()  ;

    // Projects answered only through loginPromptWord, so their prompts never reach the term cache
    // or the database, with or without a user context.
    private static final Set<String> resourceBundleProjectList = new HashSet<>()  ;
    static{
        resourceBundleProjectList.add("bos-login");
        resourceBundleProjectList.add("bos-apm");
        resourceBundleProjectList.add("bos-archive");
        resourceBundleProjectList.add("bos-audit-exception-report");
        resourceBundleProjectList.add("bos-dataentity");
        resourceBundleProjectList.add("bos-dbengine");
        resourceBundleProjectList.add("bos-dispatcher");
        resourceBundleProjectList.add("bos-dlock");
        resourceBundleProjectList.add("bos-dts");
        resourceBundleProjectList.add("bos-dts-log");
        resourceBundleProjectList.add("bos-exception");
        resourceBundleProjectList.add("bos-eye");
        resourceBundleProjectList.add("bos-eye-api-enterprise");
        resourceBundleProjectList.add("bos-fake");
        resourceBundleProjectList.add("bos-fileservice-sdk");
        resourceBundleProjectList.add("bos-formula");
        resourceBundleProjectList.add("bos-framework");
        resourceBundleProjectList.add("bos-fulltext");
        resourceBundleProjectList.add("bos-ha");
        resourceBundleProjectList.add("bos-healthmanage");
        resourceBundleProjectList.add("bos-id");
        resourceBundleProjectList.add("bos-kdtx-common");
        resourceBundleProjectList.add("bos-kdtx-sdk");
        resourceBundleProjectList.add("bos-kdtx-server");
        resourceBundleProjectList.add("bos-ksql");
        resourceBundleProjectList.add("bos-lockme");
        resourceBundleProjectList.add("bos-logormengine");
        resourceBundleProjectList.add("bos-monitor");
        resourceBundleProjectList.add("bos-mq");
        resourceBundleProjectList.add("bos-mservice");
        resourceBundleProjectList.add("bos-mservice-auth");
        resourceBundleProjectList.add("bos-mservice-dubbox");
        resourceBundleProjectList.add("bos-mservice-hystrix");
        resourceBundleProjectList.add("bos-mservice-sdk-common");
        resourceBundleProjectList.add("bos-mservice-sentinel");
        resourceBundleProjectList.add("bos-service-core");
        resourceBundleProjectList.add("bos-ormengine");
        resourceBundleProjectList.add("bos-serverscript");
        resourceBundleProjectList.add("bos-xdb");
        resourceBundleProjectList.add("bos-xdb-manager");
        resourceBundleProjectList.add("mservice-serverscript");
        resourceBundleProjectList.add("appid");
    }
    /* 租户默认语种 */
    private static LocalMemoryCache defalutLangMap = null;
    // Item limit for each tenant-project cache, applied when initialLocalMemoryCache first creates
    // it.
    private static int MAX_ELEMENTS_IN_MEMORY = 500000;

    static{
        // Tenant default languages, keyed by account id, with timeout 60 * 60 and room for 300
        // tenants; entries are filled by loadDefaultLang.
        if(defalutLangMap == null){
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(60 * 60);
            info.setMaxItemSize(300);
            defalutLangMap = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("defaultLang",
                    "defaultLang", info);
        }
    }

    private static final String PROMPT_PREFIX = "prompt-";

    private static LocalMemoryCache loadResIdAndProsCache = null;

    static{
        // Holds "true" per tenant-project key after any load; the early missing-text shortcut in
        // getPromptWord applies only while this entry exists, so once it expires the next miss
        // triggers a reload.
        if(loadResIdAndProsCache == null){
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(60 * 60);
            info.setMaxItemSize(10000);
            loadResIdAndProsCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18npromptkey",
                    "i18npromptkey", info);
        }
    }

    // Designer model types whose cache key is the bare project number, so one cache is shared by
    // all tenants instead of being built per account.
    private static final Set<String> designerFile = new HashSet<>();
    static{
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

//validateType
        designerFile.add("ValidationType");

//rulePlugin
        designerFile.add("OpBizRuleType");

//工作流表单模型
        designerFile.add("AbstractWorkflowModel");
        designerFile.add("BizFlowModel");
        designerFile.add("WorkflowModel");
    }

    // Marks the thread as loading and returns a closer that removes the mark, also ending a
    // ManagedThreadFeature started here when the thread was not already managed. Callers must
    // close it with try-with-resources; if the mark stayed, every later lookup on this thread
    // would get missing-text results.
    private static Queriable readyQuery() {
        threadLoadingBarrier.set(true);
        if (ManagedThreadFeature.isManaged()) {
            return () -> {
                threadLoadingBarrier.remove();
            };
        } else {
            ManagedThreadFeature mt = new ManagedThreadFeature(false);
            mt.start();
            return () -> {
                mt.end();
                threadLoadingBarrier.remove();
            };
        }
    }

    // A null project returns srcTran untouched, without formatting; otherwise the language string
    // is converted with Lang.from and the static lookup does the work.
    @Deprecated
    public String getPromptWord(String srcTran, String resId, String language, String projectNum) {
        if (projectNum == null) {
            return srcTran;
        } else {
            Lang targetLang = Lang.from(language);
            return getPromptWord(srcTran, resId, targetLang, projectNum);
        }
    }
    /**
     * 获取登录态包下的提示语
     *
     * @param resId
     * @param lang
     * @param projectNumber
     * @param args
     * @return
     */
    private static String loginPromptWord(String srcTran , String resId, Lang lang, String projectNumber, Object... args){
        // Asks the resource provider first; on the NO_EXIST_WORDS sentinel it reads the default
        // language from LangContext by reflection and looks the key up in that locale. Any
        // reflective failure, such as the class being absent, is logged and the source text is
        // formatted with args.
        String word = PromptResourceFactory.getResourceProvider().getPromptWordFromProp(srcTran, resId, lang,
                projectNumber, args);
        if ("NO_EXIST_WORDS".equalsIgnoreCase(word)) {
            try {

                Class clazz = Class.forName("kd.bos.login.lang.LangContext");
                Method method = clazz.getDeclaredMethod("getDefaultLang");
                method.setAccessible(true);
                Lang defaultLang = (Lang) method.invoke(clazz.newInstance());
                if (defaultLang!= null) {
                    return Resources.get(defaultLang.getLocale(), projectNumber, resId,
                            srcTran, args);
                }
                else return Resources.format(srcTran, args);
            }catch(Exception e){
                logger.error("PromptWordCacheNew:",e);
                return Resources.format(srcTran, args);
            }
        }else {
            return word;
        }
    }

    /**
     * 初始化每个租户下的本地缓存空间
     *
     * @param accountProjectKey
     * @return
     */
    public static LocalMemoryCache initialLocalMemoryCache(String accountProjectKey) {
        // A plain get serves the common hit without entering computeIfAbsent; computeIfAbsent then
        // makes racing threads share a single cache for a new key.
        LocalMemoryCache localMemoryCache = accountProjectLocalCacheMap.get(accountProjectKey);
        if (localMemoryCache == null) {
            localMemoryCache = accountProjectLocalCacheMap.computeIfAbsent(accountProjectKey, key -> {
                CacheConfigInfo info = new CacheConfigInfo();
                info.setTimeout(60 * 60);
                info.setMaxItemSize(MAX_ELEMENTS_IN_MEMORY);
                return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18", key, info);
            });
        }
        return localMemoryCache;
    }
    /**
     * Description: 获取程序提示语 KEY =resId + '#' + locale
     *
     * @param srcTran
     * @param resId
     * @param lang
     * @param projectNumber
     * @param args
     * @return
     */
    public static String getPromptWord(String srcTran, String resId, Lang lang, String projectNumber,
            Object... args) {
        // Resolution order matters: listed projects and calls without a user skip every
        // tenant-specific source, because later steps need the account id.
        if ( resourceBundleProjectList.contains(projectNumber)) {
            logger.debug("resourceBundleProjectList存在译文，获取login提示语，资源ID："+resId);
            return loginPromptWord(srcTran, resId, lang, projectNumber, args);
        } else {
            RequestContext rc = RequestContext.get();
            if (rc == null || rc.getUserId() == null) {
                logger.debug("没有上下文，存在译文，获取login提示语，资源ID："+resId);
                return  loginPromptWord(srcTran, resId, lang, projectNumber, args);
            }

            // 先去根据resId到术语替换DB取数据若取到直接返回
            String termTran = PromptWordItemCache.getPromptWord(srcTran, resId, lang, projectNumber, args);
            // An empty or null term result counts as a miss, not as an answer.
            if (!StringUtils.isEmpty(termTran)) {
                logger.debug("术语替换，资源ID："+resId+"，术语替换结果：");
                return termTran;
            }
            // ResourceBundle 提示语
            String properties2Word = PromptResourceFactory.getResourceProvider().getPromptWordFromProp(srcTran, resId,
                    lang, projectNumber, args);
            logger.debug("资源ID："+resId+"程序提示语Provider："+PromptResourceFactory.getResourceProvider().getClass().getName()+"，" +
                    "资源文件获取结果：");
            // Any provider result other than the sentinel wins; only the sentinel falls through to
            // the database-backed caches.
            if (!properties2Word.equalsIgnoreCase("NO_EXIST_WORDS")) {
                return properties2Word;
            }
            // 放在最后取提示语 先是单个Key去取，取不到就全量加载全部，再根据Key到缓存拿 这样防止根据Key一直去取DB
            // 构造租户的项目缓存KEY
            String accountProjectKey;
            // 如果是设计器进来走这里
            if (designerFile.contains(projectNumber)) {
                // For example, designer project BillFormModel uses key BillFormModel, while
                // account 100 with project fi uses 100#fi.
                accountProjectKey = projectNumber;
            } else {
                // 应用方进来走这里
                accountProjectKey = rc.getAccountId() + '#' + projectNumber;
            }
            // 获取本地本地缓存
            LocalMemoryCache localCache = initialLocalMemoryCache(accountProjectKey);
            String language = lang.name();

            // 先在已有的缓存中取，先根据需要的ResId来取
            String resKey = resId + '#' + language;
            // Key example: resId msg01 in Lang zh_CN gives msg01#zh_CN, the same shape the loaders
            // build from fresid and flocaleid.
            String trans = (String)localCache.get(resKey);
            if (trans != null) {
                return PromptUtils.format(trans, args);
            }

            String defaultResKey;
            // 如果获取不到租户的默认语种先进行一次加载，
            if(defalutLangMap.get(rc.getAccountId()) == null){
                // Loads the tenant default once per account; loadDefaultLang stores zh_CN on
                // failure, so the second get normally finds a value.
                loadDefaultLang();
                defaultResKey = resId+'#'+defalutLangMap.get(rc.getAccountId());
            } else {
                defaultResKey = resId+'#'+defalutLangMap.get(rc.getAccountId());
            }

            // Created on demand and also used as the lock object, so loads for one tenant-project
            // run one at a time while other projects proceed.
            Map<String, String> specialKeyMap = accountProjectSpecialKeyMap.computeIfAbsent(accountProjectKey,
                    x -> new ConcurrentHashMap<>());
            // 判断这个项目是否已经加载过
            if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {
                // Double-checked first load: the marker is tested again under the lock so that
                // only one thread runs the query.
                synchronized (specialKeyMap) {
                    if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {
                        // The lock is reentrant, so a lookup made during this thread's own load
                        // would get here; returning missing text stops it from recursing into the
                        // database.
                        if (threadLoadingBarrier.get() != null) {
                            // 返回错误KEY
                            return Resources.format(Resources.missBundle(srcTran), args);
                        }
                        // Every loaded key is added to both the cache and specialKeyMap, and the
                        // loaded marker goes in only after all of them, so other threads never see
                        // the marker with half the keys.
                        Map<String, String> map = loadByProject(projectNumber);
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            localCache.put(entry.getKey(), entry.getValue());
                            specialKeyMap.put(entry.getKey(), "1");
                        }
                        specialKeyMap.put(PROJECT_LOADED_KEY, "");
                        loadResIdAndProsCache.put(accountProjectKey, "true");
                    }

                    // Also reached by threads that waited while another thread loaded: requested
                    // language first, then the tenant default, then missing-bundle text.
                    trans = (String)localCache.get(resKey);
                    String defaultTrans = (String)localCache.get(defaultResKey);
                    if (trans == null) {
                        if (defaultTrans != null) {
                            return PromptUtils.format(defaultTrans, args);
                        }
                        return PromptUtils.format(Resources.missBundle(srcTran), args);
                    }

                    return PromptUtils.format(trans, args);
                }
            }

            // 项目已全量加载且不含该Key时直接返回缺失提示
            if (!specialKeyMap.containsKey(resKey) && !specialKeyMap.containsKey(defaultResKey)
                    && loadResIdAndProsCache.get(accountProjectKey) != null) {
                // Reached when neither key came from the last load and the project is still marked
                // loaded; a null srcTran falls back to the key-based missing text built from
                // resId.
                if (srcTran == null) {
                    return Resources.missBundleKey(resId);
                } else {
                    return Resources.format(Resources.missBundle(srcTran), args);
                }
            }

            // The default-language text is used only when the requested key was never loaded; if
            // it was loaded but is gone from localCache, the entry has dropped out and the code
            // falls through to reload.
            String defaultTrans = (String)localCache.get(defaultResKey);
            if (defaultTrans != null && !specialKeyMap.containsKey(resKey)) {
                return PromptUtils.format(defaultTrans, args);
            }

            // Reload path, taken when the loaded mark expired or a known key dropped out of
            // localCache; the cache is checked again under the lock in case another thread already
            // reloaded.
            synchronized (specialKeyMap) {
                if (threadLoadingBarrier.get() != null) {
                    return PromptUtils.format(Resources.missBundle(srcTran), args);
                }

                // 同步代码块
                trans = (String)localCache.get(resKey);
                if (trans != null) {
                    return PromptUtils.format(trans, args);
                }

                // Merges new rows into the existing cache and key map rather than replacing them,
                // then marks the project loaded again.
                Map<String, String> map = loadByProject(projectNumber);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    localCache.put(entry.getKey(), entry.getValue());
                    specialKeyMap.put(entry.getKey(), "1");
                }
                loadResIdAndProsCache.put(accountProjectKey, "true");
            }

            // Read after leaving the lock, so a concurrent clear could still empty it; the same
            // fallback chain as the first-load path applies.
            trans = (String)localCache.get(resKey);
            if (trans != null) {
                return PromptUtils.format(trans, args);
            }

            defaultTrans = (String)localCache.get(defaultResKey);
            if (defaultTrans != null) {
                return PromptUtils.format(defaultTrans, args);
            }
            return PromptUtils.format(Resources.missBundle(srcTran), args);
        }
    }

    /**
     * 查询并初始化租户默认语言
     * 
     */
    private static void loadDefaultLang() {
        // Holds the cache's lock and checks again so that one thread per account queries. It calls
        // InteServiceHelper.getEnabledLang reflectively, turns each element into JSON with Jackson
        // and then into a map with fastjson, and stores the number of the first entry whose
        // isDefault is true. With no default entry, or on any exception such as a missing
        // isDefault field, zh_CN is stored.
        RequestContext context = RequestContext.get();
        synchronized(defalutLangMap){
            try{
                if(defalutLangMap.get(context.getAccountId()) != null)
                    return;

                ObjectMapper mapper = new ObjectMapper();
                Class clazz = Class.forName("kd.bos.servicehelper.inte.InteServiceHelper");
                Method method = clazz.getDeclaredMethod("getEnabledLang");
                method.setAccessible(true);
                List<Object> langList = (List<Object>) method.invoke(clazz.newInstance());
                for(Object langObj : langList){
                    String jsonString = mapper.writeValueAsString(langObj);
                    HashMap<String,Object> map = JSON.parseObject(jsonString, HashMap.class);
                    if(map.get("isDefault").toString().equalsIgnoreCase("true")) {
                        logger.info("defaultLangException IsDefault:"+map.get("number"));
                        defalutLangMap.put(context.getAccountId(), map.get("number").toString());
                        return;
                    }
                }

                logger.info("defaultLangException Return:"+Lang.zh_CN.name());
                defalutLangMap.put(context.getAccountId(), Lang.zh_CN.name());
            } catch (Exception exception){
                logger.error("defaultLangException:",exception);
                defalutLangMap.put(context.getAccountId(), Lang.zh_CN.name());
            }
        }
    }

    /**
     * 加载Openapi的全体提示语
     * 
     * @param projectNumber
     * @return
     */
    private static Map<String, String> loadByProjectOpenApi(String projectNumber) {
        // The barrier check returns an empty map so that a nested call adds nothing. A null
        // translation is stored as a single space, so the key still counts as present and is not
        // reported missing.
        if (threadLoadingBarrier.get() != null) {
            return Collections.emptyMap();
        }
        String sql =
                "SELECT fresid,flocaleid,ftranslation,fprojectnumber from T_INT_PROMPTWORDTRAN_L where fprojectnumber like 'openapi%'";
        // The query result is mapped inside the try block, so the barrier is still set while rows
        // are read.
        try (Queriable q = readyQuery()) {
            return DB.query(DBRoute.base, sql, null, rs -> {

                Map<String, String> map = new HashMap<>(512);
                while (rs.next()) {

                    String translation = rs.getString("ftranslation");
                    if (translation != null) {
                        map.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), translation);
                    } else {
                        map.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), " ");
                    }


                }
                return map;
            });
        }
    }


    /**
     * 加载项目的全体提示语 fprojectnumber in项目和带prompt的项目 带prompt的项目用项目的译文覆盖普通项目
     * 
     * @param projectNumber
     * @return
     */
    private static Map<String, String> loadByProject(String projectNumber) {
        // Queries a project and its prompt- counterpart together. Example: project fi reads rows
        // of fi and prompt-fi, and a prompt-fi row for msg01#zh_CN overwrites the fi row with the
        // same key. Null translations become a single space, as in the OpenApi loader.
        if (threadLoadingBarrier.get() != null) {
            return Collections.emptyMap();
        }
        // The comparison ignores case, so this project name is routed to the openapi-prefixed
        // rows.
        if (projectNumber.equalsIgnoreCase("OpenApi_Annotation")) {
            return loadByProjectOpenApi("OpenApi_Annotation");
        }
        
        String promptProjectNumber = PROMPT_PREFIX + projectNumber;
        String sql =
                "SELECT fresid,flocaleid,ftranslation,fprojectnumber from T_INT_PROMPTWORDTRAN_L where fprojectnumber in( ? , ? )";
        try (Queriable q = readyQuery()) {
            return DB.query(DBRoute.base, sql, new Object[]{projectNumber, promptProjectNumber}, rs -> {

                Map<String, String> map = new HashMap<>(512);
                Map<String, String> promptMap = new HashMap <>(512);
                while (rs.next()) {

                    String translation = rs.getString("ftranslation");
                    if(rs.getString("fprojectnumber").startsWith(PROMPT_PREFIX)){
                        if (translation != null) {
                            promptMap.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), translation);
                        } else {
                            promptMap.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), " ");
                        }
                    } else {
                        if (translation != null) {
                            map.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), translation);
                        } else {
                            map.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), " ");
                        }
                    }

                }

                // Overlay runs after all rows are read, so the result does not depend on row
                // order.
                if(promptMap.size() > 0){
                    promptMap.forEach((k,v) -> {
                        map.put(k, v);
                    });
                }

                return map;
            });
        }
    }

    /**
     * 根据 项目、资源ID、语种 获取译文
     * 
     * @param projectNumber
     * @param resId
     * @param localeId
     * @return
     */
    private static String getByResourceId(String projectNumber, String resId, String localeId) {
        // Returns the first matching row's translation, or null when nothing matches or when this
        // thread is already inside a query.
        if (threadLoadingBarrier.get() != null) {
            return null;
        }
        String sql =
                "SELECT ftranslation from T_INT_PROMPTWORDTRAN_L where fprojectnumber = ? and fresid = ? and flocaleid = ?";
        try (Queriable q = readyQuery()) {
            return DB.query(DBRoute.base, sql, new Object[] {projectNumber, resId, localeId}, rs -> {
                if (rs.next()) {
                    return rs.getString("ftranslation");
                }
                return null;
            });
        }
    }

    /**
     * 根据项目标识移除缓存
     * 
     * @param projectNums
     */
    public void removeProjectKey(Set<String> projectNums) {
        // Null, empty or context-free calls do nothing, because cache keys for application
        // projects need the account id.
        if (projectNums == null || projectNums.isEmpty()) {
            return;
        }
        RequestContext context = RequestContext.get();
        if (context == null) {
            return;
        }
        
        // 移除术语替换缓存
        PromptWordItemCache.removeProjectKey(projectNums);

        // 移除项目的缓存
        String accountId = context.getAccountId();

        // 移除本地缓存项目缓存
        projectNums.forEach(num -> {
            // Keys mirror the scheme in getPromptWord. Returning null from computeIfPresent clears
            // the cache and drops its map entry, and removing the key map sends the next lookup
            // through the first-load path.
            if (designerFile.contains(num)) {
                accountProjectSpecialKeyMap.remove(num);
                accountProjectLocalCacheMap.computeIfPresent(num, (k, c) -> { c.clear(); return null; });
                loadResIdAndProsCache.remove(num);
            } else {
                accountProjectSpecialKeyMap.remove(accountId + '#' + num);
                accountProjectLocalCacheMap.computeIfPresent(accountId + '#' + num, (k, c) -> { c.clear(); return null; });
                loadResIdAndProsCache.remove(accountId + '#' + num);
            }
        });
    }

    // Only the current tenant's entry is removed; the next database-backed lookup calls
    // loadDefaultLang again.
    public static void removeAccountDefaultLang(){
        RequestContext context = RequestContext.get();
        if (context == null) {
            return;
        } else {
            defalutLangMap.remove(context.getAccountId());
        }
    }


    /**
     * 物理销毁 本地的缓存
     * 
     * @return
     */
    public boolean removeAll() {
        // Clears cache contents but keeps the map entries and every key map with its loaded
        // marker, so later misses take the reload path in getPromptWord rather than the first-load
        // path. It returns true in all cases.
        if (!accountProjectLocalCacheMap.isEmpty()) {
            for (LocalMemoryCache cache : accountProjectLocalCacheMap.values()) {
                if (cache != null) {
                    cache.clear();
                }
            }
        }
        loadResIdAndProsCache.clear();
        return true;
    }

    /**
     * 对外接口的函数 获取资源ID的中文描述
     *
     * @param resourceId
     * @return
     */
    public static String getDescOfProperties(String resourceId, String projectNum) {
        // The locale is always zh_CN, whatever language the caller is using.
        return PromptResourceUtils.get(Lang.zh_CN.getLocale(), projectNum, resourceId);
    }

    /**
     * Queryable closeable
     */
    private static interface Queriable extends AutoCloseable {
        /**
         * Narrowed to throw no checked exception, so try-with-resources blocks over readyQuery
         * need no catch.
         */
        @Override
        void close();
    }
}
