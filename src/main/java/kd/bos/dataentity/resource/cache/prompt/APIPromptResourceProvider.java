/*
 * Resolves a prompt's translation by downloading all translations of a project and locale from a
 * remote HTTP service and caching them in one local memory cache per project.
 * getPromptWordFromProp checks the cache first, then calls getStringFromAPIService. That method
 * reads the tenant's encrypted config, gets an access token (an app token first, then a login) and
 * posts the request. All HTTP calls go through post, which retries. Static state is shared by
 * every instance: the per-project caches, a 30-minute access-token cache, and apiExceptionTime,
 * which blocks API calls for 15 minutes after a post uses up its retries.
 */
package kd.bos.dataentity.resource.cache.prompt;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.cache.PromptUtils;
import kd.bos.dataentity.resource.cache.map.SimpleExpiringMap;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 提示词(API接口)多语言获取
 */
public class APIPromptResourceProvider implements IPromptResourceProvider {

    private static final Log log = LogFactory.getLog(APIPromptResourceProvider.class);

    /**
     * One local memory cache per project number, created on first use. Its entries are keyed
     * resId#language, plus the project-level marker key projectNum+language.
     */
    private static final Map<String, LocalMemoryCache> accountProjectLocalCacheMap = new ConcurrentHashMap<String, LocalMemoryCache>();
    private static int MAX_ELEMENTS_IN_MEMORY = 500000;

    /**
     * Epoch millis of the last post that failed every attempt, reset to 0 by any successful post.
     * It starts at 0, so the first call is never blocked.
     */
    private static AtomicLong apiExceptionTime = new AtomicLong();

    /**
     * Per-tenant system property that holds the encrypted JSON config read in
     * getStringFromAPIService.
     */
    private static final String RESOURCE_API_CONFIG = "kd.meta_multi_lang.resource_api.config";
    /**
     * Total HTTP attempts per post call, not extra retries after the first.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * 没有词条时的标识
     */
    private static final String NONEXISTENT_BUNDLE = "NONEXISTENT_BUNDLE";
    /**
     * Holds each access token for 1800000 ms (30 minutes), keyed by the config's domain, account,
     * app credentials and user, so tenants with different configs never share a token.
     */
    private static final SimpleExpiringMap<String, String> accessTokenCache= new SimpleExpiringMap<>(1800000L);

    /**
     * 获取提示词云服务返回的多语言,主体逻辑
     * @param srcTran
     * @param resId
     * @param lang 多语言信息
     * @param projectNum 项目编码,同时作为本地缓存的分区键
     * @param args
     * @return
     */
    @Override
    public String getPromptWordFromProp(String srcTran, String resId, Lang lang, String projectNum, Object... args) {
        //如果是中文,直接返回翻译词条
        if (lang.getLocale().toString().equalsIgnoreCase("zh_CN")) {
            // Chinese needs no lookup: the source text is formatted with the args, and neither the
            // cache nor the API is touched.
            return PromptUtils.format(srcTran, args);
        }
        //获取本地缓存
        LocalMemoryCache localMemoryCache = accountProjectLocalCacheMap.computeIfAbsent(projectNum, (key) -> {
            // computeIfAbsent on the ConcurrentHashMap yields one cache object per project. It
            // comes from the common factory under region i18n-prompt, named by the project number,
            // with a timeout of 3600 and at most MAX_ELEMENTS_IN_MEMORY items.
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(3600);
            info.setMaxItemSize(MAX_ELEMENTS_IN_MEMORY);
            return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18n-prompt", key, info);
        });

        String language = lang.name();
        // Example: resId r1 with a Lang named en_US gives r1#en_US. Entries from the API are
        // stored in the same form below, so later lookups find them.
        String resKey = resId + '#' + language;
        String trans = (String) localMemoryCache.get(resKey);
        if (!(trans == null || "NO_EXIST_WORDS".equals(trans))) {
            return PromptUtils.format(trans, args);
        }
        // A word already recorded as missing returns the marker at once, so it is not fetched
        // again while the marker stays in the cache.
        if ("NO_EXIST_WORDS".equals(trans)) {
            log.debug("PromptResourceUtils not exist trans!");
            return "NO_EXIST_WORDS";
        }

        //本地内存
        Object notExist = localMemoryCache.get(projectNum + language);
        if (notExist != null) {
            log.debug("localMemoryCache not exist trans!");
            return "NO_EXIST_WORDS";
        }

        //调用接口获取返回项目下所有翻译词条
        try {
            // Fetches every translation of the project for this locale in one call. It throws
            // while the 15-minute block is active or the config is blank or incomplete, and that
            // lands in the catch below.
            String resData = getStringFromAPIService(projectNum, lang.getLocale());

            if (StringUtils.isNotEmpty(resData)) {
                // The data is a JSON object of resId to translation. A null parse result becomes
                // an empty map, so nothing is cached but the flow continues.
                Map<String, String> promptMap = SerializationUtils.fromJsonString(resData, Map.class);
                if (promptMap == null) {
                    promptMap = new HashMap<>(0);
                }
                // Every entry is cached, not only the requested one, so later words of the project
                // hit the cache. The requested id is matched case-insensitively here, while
                // entries are stored under their exact key.
                for (Map.Entry<String, String> entry : promptMap.entrySet()) {
                    localMemoryCache.put(entry.getKey() + '#' + language, entry.getValue());
                    if (resKey.equalsIgnoreCase(entry.getKey() + '#' + language)) {
                        trans = entry.getValue();
                    }
                }
            } else {
                // Empty data marks the whole project and language as absent.
                localMemoryCache.put(projectNum + language, NONEXISTENT_BUNDLE);
            }

            // The requested id was not in the data, or mapped to an empty string, so it is
            // remembered as missing.
            if (StringUtils.isEmpty(trans)) {
                localMemoryCache.put(resKey, "NO_EXIST_WORDS");
                return "NO_EXIST_WORDS";
            } else {
                return PromptUtils.format(trans, args);
            }
        } catch (Exception e) {
            // Any failure returns the formatted source text and caches nothing, so the next call
            // tries the API again once no block is in effect.
            log.error("APIPromptResourceProvider error", e);
            //API返回数据异常时，为了尽快恢复兜底
            return PromptUtils.format(srcTran, args);
        }
    }

    /**
     * Returns the reply's data field when errorCode is 0. It returns an empty string for any other
     * errorCode or a blank reply, and throws when blocked, misconfigured or when the reply cannot
     * be parsed.
     */
    private String getStringFromAPIService(String projectName, Locale locale) {
        //判断是否在规避时间内,若是,则不请求接口
        if (apiExceptionTime.get() > System.currentTimeMillis() - 900000L) {
            throw new RuntimeException("APIPromptResourceProvider getStringFromAPIService error, the request is protected.");
        }
        // The tenant id of the current request decides which config is read.
        String tenantId = RequestContext.get().getTenantId();
        String configStr = SystemPropertyUtils.getProptyByTenant(RESOURCE_API_CONFIG, tenantId);
        //当config配置为空则提前抛出异常，不往下走
        if(org.apache.commons.lang3.StringUtils.isBlank(configStr)){
            String msg = "prompt.resource.api.config is empty.";
            log.info(msg);
            throw new RuntimeException(msg);
        }

        //解密
        configStr = Encrypters.decode(configStr);

        // The stored value is decoded before being parsed as a JSON map. user falls back to a
        // fixed default name when absent.
        Map<String, Object> data = SerializationUtils.fromJsonString(configStr, Map.class);
        String domainUrl = (String)data.get("domainUrl");
        String appId = (String)data.get("app");
        String appSecret = (String)data.get("appSecret");
        String accountId = (String)data.get("accountId");
        String user = data.get("user")==null?"cosmic":(String)data.get("user");
        //app或appSecret未配置, 直接返回错误
        if (org.apache.commons.lang3.StringUtils.isBlank(appId) || org.apache.commons.lang3.StringUtils.isBlank(appSecret)) {
            String msg = "未配置多语言资源参数”prompt.api.config“相关登录属性，获取accesstoken失败。";
            log.warn(msg);
            throw new RuntimeException("app or appSecret is null.");
        }

        //云返回多语接口
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=UTF-8");
        // The token must be obtained first because it goes into the accessToken header. Failing to
        // get it throws before any getString call is made.
        String accessToken = getAccessToken(domainUrl, appId, appSecret, user, accountId);
        header.put("accessToken", accessToken);
        Map<String, Object> postData = new HashMap<>();
        postData.put("projectName", projectName);
        postData.put("locale", locale.toString());
        String getStringUrl = domainUrl + "/kapi/v2/cts/prompt/lang/getString";
        // Goes through post, so network failures are retried and can start the 15-minute block.
        String res = post(getStringUrl, header, postData, true);
        JSONObject json;
        try {
            if (org.apache.commons.lang3.StringUtils.isNotBlank(res)) {
                json = JSONObject.parseObject(res);
                // Any errorCode other than 0, 403 included, is logged and yields an empty string.
                // The caller treats that as no data for the project.
                if (json.getInteger("errorCode") == 0) {
                    return json.getString("data");
                } else {
                    if (json.getInteger("errorCode") == 403){
                        log.error("APIPromptResourceProvider getStringFromAPIService error, errorCode:" + json.getInteger("errorCode") + ", errorMsg:" + json
                                .getString("errorMsg"));
                        return "";
                    }
                    log.error("APIPromptResourceProvider getStringFromAPIService error, errorCode:" + json.getInteger("errorCode") + ", errorMsg:" + json
                            .getString("errorMsg"));
                    return "";
                }
            }
        } catch (Exception e) {
            // An unparseable reply is rethrown rather than returned empty, so the caller does not
            // cache the project as missing.
            log.error("APIPromptResourceProvider getStringFromAPIService - The API return value is parsed error. res:" + res, e);
            throw new RuntimeException(e);
        }
        return "";
    }

    /**
     * Returns a cached access token, or logs in for a new one by getting an app token and posting
     * it to the login endpoint. The lock on this provider plus the second cache check lets one
     * thread per instance log in at a time. Threads that waited reuse its token.
     */
    private String getAccessToken(String domainUrl, String appId, String appSecret, String user, String accountId) {
        String accessToken = "";
        Map<String, String> header = new HashMap<>(8);
        Map<String, Object> body = new HashMap<>(8);
        // Example: domain d, account a, app p, secret s and user u give the key d#a#p#s#u.
        String cacheKey = domainUrl + '#' + accountId + '#' + appId + '#' + appSecret + '#' + user;
        String cached = accessTokenCache.get(cacheKey);
        if(cached!=null){
            return cached;
        }
        synchronized (this) {
            cached = accessTokenCache.get(cacheKey);
            if(cached!=null){
                return cached;
            }
            // The app token is only an input to the login call and is not cached.
            String appToken = getAppToken(domainUrl, appId, appSecret, accountId);
            if (org.apache.commons.lang3.StringUtils.isBlank(appToken)) {
                log.warn("appToken 为空。");
                throw new RuntimeException("appToken is null.");
            }
            body.put("accountId", accountId);
            body.put("tenantid", "");
            body.put("user", user);
            body.put("usertype", "UserName");
            body.put("apptoken", appToken);
            try {
                String loginUrl = domainUrl + "/api/login.do";
                String tokenKey = "access_token";
                accessToken = postAppJson(loginUrl, tokenKey, header, body);
                // An empty answer is not cached; the request fails and the next one logs in again.
                if (org.apache.commons.lang3.StringUtils.isBlank(accessToken)) {
                    throw new RuntimeException("accessToken is null.");
                }
                // Cached for 30 minutes under the config's key.
                accessTokenCache.put(cacheKey, accessToken);
                return accessToken;
            } catch (Exception e) {
                log.error("APIPromptResourceProvider 获取accessToken失败。", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Posts the account, tenant and app credentials to getAppToken.do and returns data.app_token
     * from the reply. An empty reply body gives an empty string.
     */
    private String getAppToken(String domainUrl, String appId, String appSecret, String accountId) {
        Map<String, String> headerParam = new HashMap<>(8);
        headerParam.put("Content-Type", "application/json;charset=UTF-8");
        Map<String, Object> body = new HashMap<>(8);
        body.put("accountId", accountId);
        body.put("tenantid", "");
        body.put("appId", appId);
        body.put("appSecuret", appSecret);

        try {
            String appTokenUrl = domainUrl + "/api/getAppToken.do";
            String tokenKey = "app_token";
            String res = postAppJson(appTokenUrl, tokenKey, headerParam, body);
            // The token is masked in the log; only an empty reply is logged as it is.
            log.warn(String.format("获取appToken响应：%s", StringUtils.isEmpty(res) ? res : "******"));
            return res;
        } catch (Exception e) {
            log.error("APIPromptResourceProvider 获取appToken失败。", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared by both token calls: posts JSON and reads data[tokenKey] from the reply. An empty
     * reply yields an empty string; a reply whose status is false or that lacks data throws
     * KDException carrying the reply.
     */
    private String postAppJson(String url, String tokenKey, Map<String, String> header, Map<String, Object> body) throws IOException {
        String token = "";
        String resp = post (url, header, body, true);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(resp)) {
            Map<String, Object> result = JSONUtils.cast(resp, HashMap.class, true);
            boolean status = result == null ? false : (Boolean)result.get("status");
            if (result == null || !status || result.get("data") == null) {
                log.error(String.format("url:%s 获取accessToken异常，响应：%s", url, resp));
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{resp});
            } else {
                Map<String, Object> tokenData = (Map)result.get("data");
                token = tokenData.get(tokenKey).toString();
            }
        }

        return token;
    }

    /**
     * Synchronized on the provider, so the posts of one instance do not overlap. Only IOException
     * is retried; any other exception escapes on the first attempt without touching
     * apiExceptionTime.
     */
    private synchronized String post(String url, Map<String, String> header, Map<String, Object> body, boolean isAppJson) {
        String res = null;
        boolean success = false;
        int retryCount = 0;

        while(retryCount < MAX_RETRIES && !success) {
            try {
                if (isAppJson) {
                    res = HttpClientUtils.postAppJson(url, header, body);
                } else {
                    res = HttpClientUtils.post(url, header, body, 5000, 6000);
                }

                // Any successful post clears the 15-minute block.
                apiExceptionTime.set(0L);
                success = true;
            } catch (IOException e) {
                ++retryCount;
                log.warn("APIPromptResourceProvider post failed(retry " + retryCount + ") error.", e);

                try {
                    // An interrupt is logged and kept on the thread; retrying continues.
                    this.wait(1000L);
                } catch (InterruptedException ex) {
                    log.warn(ex.getMessage());
                    Thread.currentThread().interrupt();
                }

                // Example: three IOExceptions give three attempts, each followed by a one-second
                // wait, the last one included. The time is then recorded, which blocks API calls
                // for 15 minutes, and the error is rethrown.
                if (retryCount >= MAX_RETRIES) {
                    apiExceptionTime.set(System.currentTimeMillis());
                    log.error("api access error, url:" + url, e);
                    throw new RuntimeException(e);
                }
            }
        }

        return res;
    }

}
