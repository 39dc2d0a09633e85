// Stand-in for the platform's custom database routes: a route key registered per entity name.
package kd.bos.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CustomRouteMap {
	private static final Map<String, String> ROUTES = new ConcurrentHashMap<>();

	private CustomRouteMap() {
	}

	/** The route key registered for the entity, or null. */
	public static String getDBRouteKey(String entityName) {
		return entityName == null ? null : ROUTES.get(entityName);
	}

	/** Registers the route key of an entity; null removes it. */
	public static void setDBRouteKey(String entityName, String routeKey) {
		if (routeKey == null) {
			ROUTES.remove(entityName);
		} else {
			ROUTES.put(entityName, routeKey);
		}
	}
}
