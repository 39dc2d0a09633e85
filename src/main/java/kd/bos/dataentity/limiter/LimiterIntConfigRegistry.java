/*
 * Keeps a process-wide map from config key to ProgressiveIntConfig, filled by scanning classes for
 * static LimiterIntConfig fields. The static initializer registers two fixed service classes when
 * this class loads, and class initialization fails if either cannot be found. register can be
 * called for further classes. getLimiterIntConfigValue looks a value up by key and returns -1 for
 * keys that were never registered.
 */
package kd.bos.dataentity.limiter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>KingScript 混合限流配置寄存器</p>
 * 登记各类中声明的 KingScript 混合限流配置
 */
@SdkPublic
public class LimiterIntConfigRegistry {
    /**
     * kingscript 混合限流开关配置-map
     */
    private final static Map<String, ProgressiveIntConfig> LimiterIntConfigMap = new ConcurrentHashMap<>(16);
    private static final String BOS_DATAENTITY = "bos-dataentity";
    /**
     * 类加载时预先注册的类名
     */
    private static final List<String> ManualLimiterIntConfigClassName = new ArrayList<>(10);

    static {
        // Class.forName initializes each class, so its static fields hold their values before
        // register reads them.
        ManualLimiterIntConfigClassName.add("kd.bos.mvc.cache.PageCacheLimiterService");
        ManualLimiterIntConfigClassName.add("kd.bos.entity.cache.AppCacheLimiterService");
        for(String name : ManualLimiterIntConfigClassName){
            try {
                Class<?> clz = Class.forName(name);
                LimiterIntConfigRegistry.register(clz);
            }catch (ClassNotFoundException e){
                // Escaping a static initializer, this makes class initialization fail, so every
                // later use of the registry fails too.
                throw new RuntimeException("Failed to find class: " + name, e);
            }
        }
    }

    /**
     * 获取配置值，未配置时返回-1
     * @param key       配置key
     * @return          配置值
     */
    public static int getLimiterIntConfigValue(String key) {
        // A key that StringUtils.isEmpty reports as empty is rejected with KDRateLimiterException
        // instead of returning -1.
        if (StringUtils.isEmpty(key)) {
            throw new KDRateLimiterException(ResManager.getKDString("LimiterIntConfigRegistry_1", BOS_DATAENTITY));
        }

        ProgressiveIntConfig progressiveIntConfig = LimiterIntConfigMap.get(key);
        if (progressiveIntConfig != null) {
            // The value is read through getAsInt on every call; the registry stores the config
            // object, not a number.
            return progressiveIntConfig.getAsInt();
        } else {
            return -1;
        }
    }

    /**
     * 混合限流注册，将目标类中所有的混合限流静态变量注册
     * @param clz       目标类
     */
    @SdkInternal
    public static <T> void register(Class<T> clz){
        Field[] fields = clz.getDeclaredFields();
        for(Field field : fields) {
            // Only static fields whose declared type is LimiterIntConfig or a subtype qualify,
            // since field.get(null) below needs a static field.
            if (Modifier.isStatic(field.getModifiers()) && LimiterIntConfig.class.isAssignableFrom(field.getType())){
                try{
                    //设置访问权限
                    field.setAccessible(true);
                    LimiterIntConfig limiterIntConfig = (LimiterIntConfig)field.get(null);
                    // A field still holding null is skipped.
                    if(limiterIntConfig != null) {
                        // Script and JVM configs go into the same map under their own keys; a
                        // repeated key replaces the earlier entry, so the last registered one
                        // wins.
                        ProgressiveIntConfig scriptConfig = limiterIntConfig.getScriptConfig(), jvmConfig = limiterIntConfig.getJvmConfig();
                        if (scriptConfig != null) {
                            LimiterIntConfigMap.put(scriptConfig.getKey(), scriptConfig);
                        }
                        if (jvmConfig != null) {
                            LimiterIntConfigMap.put(jvmConfig.getKey(), jvmConfig);
                        }
                    }
                    //恢复访问权限
                    field.setAccessible(false);
                } catch (IllegalAccessException e) {
                    // Wraps the checked exception so register can keep a signature without throws.
                    throw new RuntimeException("Failed to access field: " + field.getName(), e);
                }
            }
        }
    }
}
