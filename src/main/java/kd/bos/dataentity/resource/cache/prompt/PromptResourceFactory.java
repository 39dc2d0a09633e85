/*
 * Keeps one shared IPromptResourceProvider that is built lazily under double-checked locking on
 * the class. The API provider is chosen when the API setting is present and not "#"; otherwise the
 * mount provider is chosen when the shared resource path is present and not "#"; otherwise the
 * locale provider is used. The static block registers a change listener on the API key and then
 * makes the first choice through initProvider, which reads both settings per tenant. Once the
 * listener clears the provider, getResourceProvider chooses again from the static fields, which
 * are read from system properties.
 */
package kd.bos.dataentity.resource.cache.prompt;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.lang3.StringUtils;

public class PromptResourceFactory {
    private static final Log logger = LogFactory.getLog(APIPromptResourceProvider.class);

    private static final String RESOURCE_API_CONFIG = "kd.meta_multi_lang.resource_api.config";
    /**
     * Volatile, so the unlocked null check sees a provider that another thread has fully
     * published; null means the next caller must choose again.
     */
    private static volatile IPromptResourceProvider resourceProvider;
    /**
     * Read from system properties at class load and again by the change listener; only
     * getResourceProvider tests it.
     */
    private static String providerAPIConfig = System.getProperty(RESOURCE_API_CONFIG);

    private static final String SHARE_RESOURCE_JAR_PATH = "kd.meta_multi_lang.resource_path";
    private static String shareResourceJarPath = System.getProperty(SHARE_RESOURCE_JAR_PATH);

    static {
        //添加接口变更检测
        ConfigurationUtil.observeChange(RESOURCE_API_CONFIG, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                //清空resourceProvider 并在下次getResourceProvider被调用时重新初始化
                providerAPIConfig = System.getProperty(RESOURCE_API_CONFIG);
                // Clearing forces the next getResourceProvider call to make a fresh choice with
                // the refreshed setting.
                resourceProvider = null;
            }
        });
        initProvider();
    }

    private static void initProvider() {
        if (resourceProvider == null) {//判断是否需要准备Provider
            synchronized (PromptResourceFactory.class) {
                if (resourceProvider == null) {
                    //判断自定义的API
                    RequestContext requestContext = RequestContext.get();
                    // Placeholder tenant used when there is no request context, as during class
                    // loading.
                    String tenantId = "initialization";
                	if (requestContext != null) {
                		tenantId = requestContext.getTenantId();
                	}
                	// These locals shadow the static fields, so the tenant values decide only this
                	// first choice and are not kept.
                	String providerAPIConfig = SystemPropertyUtils.getProptyByTenant(RESOURCE_API_CONFIG, tenantId);

                    // The API setting is decoded before it is tested for blank or "#".
                    providerAPIConfig = Encrypters.decode(providerAPIConfig);

                    String shareResourceJarPath = SystemPropertyUtils.getProptyByTenant(SHARE_RESOURCE_JAR_PATH, tenantId);
                    if (StringUtils.isNotBlank(providerAPIConfig) && !"#".equalsIgnoreCase(providerAPIConfig)) { //自定义的API
                        resourceProvider = new APIPromptResourceProvider();
                    } else if (StringUtils.isNotBlank(shareResourceJarPath) && !"#".equalsIgnoreCase(shareResourceJarPath)) { //自定义的JAR挂接
                        resourceProvider = new LocaleMountPromptResourceProvider();
                    } else { //默认Profile的内部文件
                        try {
                            resourceProvider = getDefaultProvider();
                        } catch (Exception e) {
                            logger.error("PromptResourceFactory initProvider", e);
                            resourceProvider = getDefaultProvider();
                        }
                    }
                }
            }
        }
    }

    public static IPromptResourceProvider getResourceProvider() {
        if (resourceProvider == null) {//判断是否需要准备Provider
            synchronized (PromptResourceFactory.class) {
                if (resourceProvider == null) {
                    //判断自定义的API
                    if (StringUtils.isNotBlank(providerAPIConfig) && !"#".equalsIgnoreCase(providerAPIConfig)) { //自定义的API
                        resourceProvider = new APIPromptResourceProvider();
                    } else if (StringUtils.isNotBlank(shareResourceJarPath) && !"#".equalsIgnoreCase(shareResourceJarPath)) { //自定义的JAR挂接
                        resourceProvider = new LocaleMountPromptResourceProvider();
                    } else { //默认Profile的内部文件
                        try {
                            resourceProvider = getDefaultProvider();
                        } catch (Exception e) {
                            logger.error("PromptResourceFactory getResourceProvider", e);
                            resourceProvider = getDefaultProvider();
                        }
                    }
                }
            }
        }
        return resourceProvider;
    }

    private static IPromptResourceProvider getDefaultProvider() {
        return new LocalePromptResourceProvider();
    }
}
