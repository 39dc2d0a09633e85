// Stand-in for the platform's app cache limiter service: its limiter settings, registered by LimiterIntConfigRegistry.
package kd.bos.entity.cache;

import kd.bos.dataentity.limiter.LimiterIntConfig;
import kd.bos.dataentity.limiter.ProgressiveIntConfig;

public class AppCacheLimiterService {
	static final LimiterIntConfig APP_CACHE_LIMIT = new LimiterIntConfig(
			new ProgressiveIntConfig("kingscript.appcache.limit", 1000),
			new ProgressiveIntConfig("appcache.limit", 10000));
}
