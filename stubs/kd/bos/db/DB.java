// Stand-in for the platform's database access: each query runs through JDBC on a connection whose URL is the
// system property "db.url.<route key>", else "db.url" (user and password likewise from "db.user" and
// "db.password", with or without the route key).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class DB {
	private DB() {
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	/** Runs sql with params bound in order and hands the rows to handler. */
	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		String url = setting("db.url", route);
		if (url == null) {
			throw new IllegalStateException("No database URL set for route " + route + " (db.url." + route + " or db.url)");
		}
		try (Connection conn = DriverManager.getConnection(url, setting("db.user", route), setting("db.password", route));
				PreparedStatement ps = conn.prepareStatement(sql)) {
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
			}
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Query failed on route " + route + ": " + sql, e);
		}
	}

	private static String setting(String name, DBRoute route) {
		return System.getProperty(name + '.' + route.getRouteKey(), System.getProperty(name));
	}
}
