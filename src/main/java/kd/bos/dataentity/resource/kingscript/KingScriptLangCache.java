/*
 * Finds old-script translations in three tiers: the per-thread cache, then the distributed
 * KingScriptLangCacheService, then the t_meta_kscripti18n table. A value found in a slower tier is
 * copied into the faster ones. The key description_languageName leaves out resourceID, so equal
 * descriptions in different resources share one entry.
 */
package kd.bos.dataentity.resource.kingscript;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;

/**
 *
 * 老脚本多语缓存
 *
 **/
public class KingScriptLangCache {

    public static String getKSLang(Lang lang, String description, String resourceID) {
        String cacheKey = description + "_" + lang.name();
        Object cacheValue = ThreadCache.get(cacheKey);
        if (cacheValue != null) {
            return cacheValue.toString();
        }
        cacheValue = KingScriptLangCacheService.getInstance().get(cacheKey);
        if (cacheValue != null) {
            ThreadCache.put(cacheKey, cacheValue);
            return cacheValue.toString();
        } else {
            cacheValue = getCacheValueFormDB(lang, description, resourceID);
            // Blank results are never cached, so a missing translation queries the database on
            // every call and an empty string is returned.
            if (StringUtils.isNotBlank(cacheValue)) {
                ThreadCache.put(cacheKey, cacheValue);
                KingScriptLangCacheService.getInstance().put(cacheKey, cacheValue.toString());
                return cacheValue.toString();
            }
        }
        return "";
    }

    private static String getCacheValueFormDB(Lang lang, String description, String resourceID){
        // The row is matched on resourceID.languageName as class name and on the description as
        // key; only the first row is read.
        String className = resourceID +"." + lang.name();
        String sql = "select fmultilingual_value from t_meta_kscripti18n  where fclassname = ? and fmultilingual_key=?";
        Object[] param = new Object[]{ className,  description};
        return DB.query(DBRoute.meta, sql, param, rs -> {
            String value = "";
            if (rs.next()){
                value = rs.getString(1);
            }
            return value;
        });
    }
}
