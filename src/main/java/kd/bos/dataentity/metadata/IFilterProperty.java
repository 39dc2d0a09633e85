/*
 * Declares a simple property that adds filter conditions in SQL or OQL form and, by default,
 * reports that it is not ignored for database work.
 */
package kd.bos.dataentity.metadata;

import java.util.function.Function;

import kd.bos.db.SqlBuilder;

public interface IFilterProperty extends ISimpleProperty{

    @Override
    default boolean isDbIgnore() {
        return  false;
    }

    public SqlBuilder appendFilterSql(Function<String, String> dynamicObjectTableName, SqlBuilder whereClause);

    String getOQLFilterExp();

    Object getOQLFilterValue();
}
