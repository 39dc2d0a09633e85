// Stand-in for the platform's SQL builder: SQL text appended in pieces, with the parameters of each piece.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	/** Appends a piece of SQL and the values of its "?" markers. */
	public SqlBuilder append(String sqlPiece, Object... values) {
		sql.append(sqlPiece);
		params.addAll(Arrays.asList(values));
		return this;
	}

	public boolean isEmpty() {
		return sql.length() == 0;
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}
}
