// Stand-in for the platform's page cache limiter service: its limiter settings, registered by LimiterIntConfigRegistry.
package kd.bos.mvc.cache;

import kd.bos.dataentity.limiter.LimiterIntConfig;
import kd.bos.dataentity.limiter.ProgressiveIntConfig;

public class PageCacheLimiterService {
	static final LimiterIntConfig PAGE_CACHE_LIMIT = new LimiterIntConfig(
			new ProgressiveIntConfig("kingscript.pagecache.limit", 1000),
			new ProgressiveIntConfig("pagecache.limit", 10000));
}
