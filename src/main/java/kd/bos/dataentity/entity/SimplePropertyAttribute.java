/*
 * Runtime annotation for a getter holding a plain value; besides the names and alias, it can flag
 * the primary key and database ignore, and it carries an int dbType that defaults to 0.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个getter为简单属性
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute {
	String name() default "";

	String displayName() default "";

	String alias() default "";

	boolean isPrimaryKey() default false;

	boolean isDbIgnore() default false;

	int dbType() default 0;
}
