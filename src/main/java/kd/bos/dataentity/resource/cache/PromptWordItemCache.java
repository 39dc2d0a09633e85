/*
 * Looks up prompt-word translations by account and project number, filling local memory caches
 * from T_INT_PROMPTWORDTRAN_TERM on demand. getPromptWord first gets the account's enabled project
 * list, which is cached for an hour and loaded under a per-account lock. It then checks the
 * account#project cache, and on a miss loads the whole project once, recording each loaded key in
 * a per-project key set. Later misses are either answered from that key set or cause a full reload
 * of the project. A thread-local flag makes lookups that run on a thread during its own query
 * return an empty string instead of starting another load.
 */
package kd.bos.dataentity.resource.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.util.DisCardUtil;
import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

/**
 * 翻译项缓存类 缓存的时候区分不同项目
 */

public final class PromptWordItemCache {
    private static Logger logger = Logger.getLogger(PromptWordItemCache.class);

    /**
     * Marker stored in a project's special-key map once its full load is done; the map's other
     * entries are resKeys recorded as misses.
     */
    private static final String PROJECT_LOADED_KEY = "__LOADED__";

    /**
     * Set only while readyQuery's scope is open, so a getPromptWord call made on this thread
     * during a query returns "" instead of querying again.
     */
    private static final ThreadLocal<Boolean> threadLoadingBarrier = ThreadLocals.create();
    // 租户+projectnuber -> cache
    private static final Map<String, LocalMemoryCache> accountProjectLocalCacheMap = new ConcurrentHashMap<>();
    //租户+projectnuber -> load over?
    private static final Map<String, Map<String, String>> accountProjectSpecialKeyMap = new ConcurrentHashMap<>();
    //租户+projectnuber -> 资源缓存key
    private static final Map<String, HashSet<String>> accountAndProMap = new ConcurrentHashMap<>();
    // 租户id -> term里面的项目编号
    private static int MAX_ELEMENTS_IN_MEMORY = 10000;
    /**
     * Account id to its list of enabled project numbers; entries expire after 3600 seconds, after
     * which the list is read again.
     */
    private static LocalMemoryCache accountIdTermProject = null;
    /**
     * Account#project to "true" once that project has been loaded; while present, a key missing
     * from the project's key set is answered as a miss without any query.
     */
    private static LocalMemoryCache loadResIdAndProsCache = null;

    static {
        if (accountIdTermProject == null) {
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(60*60);
            info.setMaxItemSize(MAX_ELEMENTS_IN_MEMORY);
            accountIdTermProject = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18termproject","i18termproject", info);
        }
        if (loadResIdAndProsCache == null) {
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(60*60);
            info.setMaxItemSize(10000);
            loadResIdAndProsCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18ntermkey","i18ntermkey", info);
        }
    }

    /**
     * One lock per account id, used only to load that account's project list.
     */
    private static final Map<String, ReentrantLock> accountLockMap = new ConcurrentHashMap<>();

    /**
     * Marks this thread as loading and returns the handle that unmarks it; an unmanaged thread
     * also gets a ManagedThreadFeature that is started here and ended on close.
     */
    private static Queriable readyQuery() {
        threadLoadingBarrier.set(Boolean.TRUE);
        if (ManagedThreadFeature.isManaged())
            return () -> threadLoadingBarrier.remove();
        else {
            ManagedThreadFeature mt = new ManagedThreadFeature(false);
            mt.start();
            return () -> {
                mt.end();
                threadLoadingBarrier.remove();
            };
        }
    }

    /**
     * The plain get avoids computeIfAbsent on the common hit path; each account#project key gets
     * its own cache in region "i18term" (one-hour timeout, 10000 items).
     */
    public static LocalMemoryCache initialLocalMemoryCache(String accountProjectKey) {
        LocalMemoryCache localMemoryCache = accountProjectLocalCacheMap.get(accountProjectKey);
        if (localMemoryCache == null) {
            localMemoryCache = accountProjectLocalCacheMap.computeIfAbsent(accountProjectKey, key -> {
                        CacheConfigInfo info = new CacheConfigInfo();
                        info.setTimeout(60*60);
                        info.setMaxItemSize(10000);
                        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18term",key, info);
                    }
            );
        }
        return localMemoryCache;
    }

    private static ReentrantLock initialAccountLock(RequestContext rc) {
        ReentrantLock lock = accountLockMap.get(rc.getAccountId());
        if (lock == null) {
            lock = accountLockMap.computeIfAbsent(rc.getAccountId(), key -> new ReentrantLock());
        }
        return lock;
    }

    /**
     * Returns the formatted translation, or "" when the project list cannot be read yet, the
     * project is not enabled, the key has no row, or a load is already running. Example: account
     * "a1", project "P1", resId "btn", lang zh_CN gives cache "a1#P1" and key "btn#zh_CN".
     */
    public static String getPromptWord(String srcTran, String resId, Lang lang, String projectNum,Object... args) {
        RequestContext rc = RequestContext.get();
        List<String> prjNums = (List<String>) accountIdTermProject.get(rc.getAccountId());
        ReentrantLock accountIdLock = initialAccountLock(rc);
        if (prjNums == null) {
            // While another thread is loading this account's list, callers get "" instead of
            // waiting.
            if (accountIdLock.isLocked()) {
                return "";
            } else {
                if (accountIdLock.tryLock()) {
                    try{
                        // Checked again under the lock, since another thread may have stored the
                        // list between the first read and tryLock.
                        if (accountIdTermProject.get(rc.getAccountId()) == null) {
                            prjNums = getProjectNumber();
                            // A failed query is not kept, so the next call reads the list again.
                            if (prjNums == null) return "";
                            accountIdTermProject.put(rc.getAccountId(), prjNums);
                            // A freshly read list makes the account's per-project caches, key sets
                            // and load markers out of date, so they are dropped.
                            clearAccountProjectSpecialKeyMap(rc.getAccountId());
                        }else{
                            prjNums = (List<String>) accountIdTermProject.get(rc.getAccountId());
                        }
                    }finally {
                        accountIdLock.unlock();
                    }
                } else {
                    return "";
                }
            }
        }
        // Only projects in the enabled list are translated; the number is trimmed for this check
        // but used untrimmed in the cache key.
        if(prjNums != null &&!prjNums.contains(projectNum.trim())) return "";
        String accountProjectKey = rc.getAccountId() + '#' + projectNum;
        LocalMemoryCache localCache = initialLocalMemoryCache(accountProjectKey);

        String language = lang.name();
        // Matches the keys built by loadByProject (fresid#flocaleid), so a row is found only when
        // its flocaleid equals lang.name().
        String resKey = resId +'#'+ language;
        String resKeyPro = resId +'#'+ language + '#' +accountProjectKey;

        //1.查看缓存 获取
        String trans = (String) localCache.get(resKey);
        if (trans != null) {
            return PromptUtils.format(trans, args);
        }

        Map<String, String> specialKeyMap = accountProjectSpecialKeyMap.computeIfAbsent(accountProjectKey, key -> new ConcurrentHashMap<>());
        //2.创建缓存数据以及特殊key表
        //全量创建
        if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {
            // Checked again inside the lock so only one thread runs the full load for a project.
            synchronized (specialKeyMap) {
                if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {

                    if (threadLoadingBarrier.get() != null) {
                        return "";
                    }

                    Map<String, String> map = loadByProject(projectNum);
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        localCache.put(entry.getKey(), entry.getValue());
                        putAccountAndProMap(accountProjectKey, entry.getKey());
                    }
                    // Both markers are set only after the cache and key set are filled, so a
                    // thread that sees them also finds the loaded rows.
                    loadResIdAndProsCache.put(accountProjectKey,"true");
                    specialKeyMap.put(PROJECT_LOADED_KEY, "");
                    trans = (String) localCache.get(resKey);
                    if (trans == null) {
                        // Recorded as a miss for this project.
                        specialKeyMap.put(resKey, "");
                        return "";
                    } else {
                        return PromptUtils.format(trans, args);
                    }
                }
            }
        }

        //3.有数据后 判断资源缓存里边有没有 没有则直接不进行翻译项翻译
        if (!getResources(accountProjectKey).contains(resKey) && loadResIdAndProsCache.get(accountProjectKey) !=null ) {
            return "";
        }
        //本地缓存未命中时，按项目重新全量加载
        synchronized (specialKeyMap) {
            if (threadLoadingBarrier.get() != null) {
                return "";
            }
            trans = (String) localCache.get(resKey);
            if (trans == null) {
                // The key set is emptied before reloading so keys whose rows are gone no longer
                // count as present.
                loadResIdAndProsCache.put(accountProjectKey,"true");
                clearAccountAndProMap(accountProjectKey);
                Map<String, String> map = loadByProject(projectNum);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    localCache.put(entry.getKey(), entry.getValue());
                    putAccountAndProMap(accountProjectKey, entry.getKey());
                }
                trans = (String) localCache.get(resKey);
            }
        }
        if (trans != null) {
            return PromptUtils.format(trans, args);
        }

        specialKeyMap.put(resKey, "");
        return "";
    }

    /*
     * 清除指定租户下所有项目的缓存数据
     */
    private static void clearAccountProjectSpecialKeyMap(String accountId) {
        // Appending '#' keeps account "a1" from matching keys of account "a10", such as "a10#P1".
        Set<String> keys = accountProjectSpecialKeyMap.keySet();
        for (String key : keys) {
            if (key.startsWith(accountId + '#')) accountProjectSpecialKeyMap.remove(key);
        }
        Set<String> keyPros = accountProjectLocalCacheMap.keySet();
        for (String key : keyPros) {
            if (key.startsWith(accountId + '#')) {
                // Returning null from computeIfPresent removes the entry once its cache has been
                // cleared.
                accountProjectLocalCacheMap.computeIfPresent(key, (k, c) -> { c.clear(); return null; });
            }
        }
        //清除租户+projectnumber 对应的 所有数据
        for (String accountAndPro : accountAndProMap.keySet()) {
            if (accountAndPro.startsWith(accountId + '#')) {
                clearAccountAndProMap(accountAndPro);
            }
        }
    }

    private static Map<String, String> loadByProject(String projectNumber) {
        if (threadLoadingBarrier.get() != null) {
            return Collections.emptyMap();
        }
        String sql = "SELECT fresid,flocaleid,ftranslation from T_INT_PROMPTWORDTRAN_TERM where fprojectnumber = ?";
        try (Queriable q = readyQuery()) {
            return DB.query(DBRoute.base, sql, new Object[]{projectNumber}, rs -> {
                Map<String, String> map = new HashMap<>(256);
                while (rs.next()) {
                    // Key format resId#locale, e.g. "btn#zh_CN".
                    map.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), rs.getString("ftranslation"));
                }
                return map;
            });
        }
    }
    /*
     *获取项目编号集合
     */
    private static List<String> getProjectNumber() {
        // Called while this thread already holds the barrier, it returns an empty list without
        // querying.
        if (threadLoadingBarrier.get() == null) {
            try (Queriable q = readyQuery()) {
                // Keeps distinct project numbers that have term rows and whose project record has
                // fenable = '1'.
                String sql = "SELECT distinct a.fprojectnumber  fnumber FROM t_int_promptwordtran_term a left join  t_cts_termproject b on a.fprojectnumber =b.fnumber WHERE b.fenable = '1'";
                return DB.query(DBRoute.base, sql, rs -> {
                    List<String> list = new ArrayList<>(16);
                    while (rs.next()) {
                        list.add(rs.getString("fnumber"));
                    }
                    return list;
                });
            } catch (Exception e) {
                // Null tells getPromptWord the read failed, so nothing is cached.
                DisCardUtil.discard();
                return null;
            }
        }
        return Collections.emptyList();
    }
    //移除当前租户下指定项目的缓存
    public static void removeProjectKey(Set<String> projectNums) {
        if (projectNums == null || projectNums.isEmpty()) return;
        RequestContext context = RequestContext.get();
        if (context == null) return;
        String accountId = context.getAccountId();
        projectNums.forEach(num -> {
            accountProjectSpecialKeyMap.remove(accountId + '#' + num);
            clearAccountAndProMap(accountId + '#' + num);
            loadResIdAndProsCache.remove(accountId + '#' + num);
            // The cache is emptied but stays registered under its key, so initialLocalMemoryCache
            // returns the same instance.
            if(accountProjectLocalCacheMap.get(accountId + '#' + num)!=null)accountProjectLocalCacheMap.get(accountId + '#' + num).clear();
        });
        // Dropping the project list makes the next lookup reread it, which also clears every
        // project cache of the account.
        accountIdTermProject.remove(context.getAccountId());
    }
    //清空所有项目的本地缓存及资源key
    public static boolean removeAll(){
        if(!accountProjectLocalCacheMap.isEmpty()){
            for(LocalMemoryCache cache: accountProjectLocalCacheMap.values()){
                if (cache!=null) cache.clear();
            }
            accountAndProMap.clear();
        }
        // The load flags go too, so the emptied key sets are not read as "no such key".
        loadResIdAndProsCache.clear();
        return true;
    }
    //getResources(String key), synchronizedOperation(String key, Consumer<Set> operation), clearAccountAndProMap(String key), 和 putAccountAndProMap(String key, String value) 都是用于操作accountAndProMap这个数据结构的。
    private static Set getResources(String key) {
        // Returns the stored set itself, so callers see and change the shared set; changes go
        // through synchronizedOperation.
        accountAndProMap.putIfAbsent(key, new HashSet<>());
        return accountAndProMap.get(key);
    }

    /**
     * Locks on the set object, so every change for one account#project key is serialized.
     */
    public static void synchronizedOperation(String key, Consumer<Set> operation) {
        Set resources = getResources(key);
            synchronized (resources) {
                operation.accept(resources);
            }
    }
    public static void clearAccountAndProMap(String key) {
        synchronizedOperation(key,x->x.clear());
    }

    public static void putAccountAndProMap(String key,String value) {
        synchronizedOperation(key,x->x.add(value));
    }
    /**
     * Narrows close to throw no checked exception, so try-with-resources on readyQuery needs no
     * catch.
     */
    private interface Queriable extends AutoCloseable {
        @Override
        void close();
    }
}
