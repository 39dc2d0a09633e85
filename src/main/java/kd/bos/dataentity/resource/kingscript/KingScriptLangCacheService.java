/*
 * Eagerly created singleton around one distributed sessionless cache named kingScriptMultiLang. It
 * offers put, get and remove for plain keys and for fields within a key. Put overloads given no
 * timeout use DEFAULT_TIMEOUT_SECONDS.
 */
package kd.bos.dataentity.resource.kingscript;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 *
 * 老脚本多语缓存服务
 *
 **/
public class KingScriptLangCacheService {
    private static final KingScriptLangCacheService INSTANCE = new KingScriptLangCacheService();

    public static KingScriptLangCacheService getInstance() {
        return INSTANCE;
    }

    private KingScriptLangCacheService() {
        //空构造器
    }

    /**
     * Obtained when the singleton is constructed, with both flags of the HA policy set to true.
     */
    private final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("kingScriptMultiLang", new DistributeCacheHAPolicy(true, true));

    /**
     * 432000 seconds is five days (432000 / 86400 = 5).
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 432000;

    public void put(final String key, final String value, final int timeoutSeconds) {
        CACHE.put(key, value, timeoutSeconds);
    }

    public void put(String key, String value) {
        this.put(key, value, KingScriptLangCacheService.DEFAULT_TIMEOUT_SECONDS);
    }

    public String get(final String key) {
        return (String) CACHE.get(key);
    }

    public void remove(final String key) {
        CACHE.remove(key);
    }

    /**
     * Field variants address a named field within the key, so one key can carry several values.
     */
    public void put(final String key, final String field, final String value, final int timeoutSeconds) {
        CACHE.put(key, field, value, timeoutSeconds);
    }

    public void put(final String key, final String field, final String value) {
        this.put(key, field, value, KingScriptLangCacheService.DEFAULT_TIMEOUT_SECONDS);
    }

    public String get(final String key, final String field) {
        return (String) CACHE.get(key, field);
    }

    public void remove(final String key, final String field) {
        CACHE.remove(key, field);
    }

}
