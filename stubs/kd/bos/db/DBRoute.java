// Stand-in for the platform's database route: the key that chooses the database a statement runs on.
package kd.bos.db;

public class DBRoute {
	public static final DBRoute base = new DBRoute("sys");
	public static final DBRoute meta = new DBRoute("sys.meta");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
