/*
 * Class-level runtime annotation; every element has an empty or false default, so only the values
 * that differ need to be written.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个类为实体类型
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataEntityTypeAttribute {
	String name() default "";

	String displayName() default "";

	String tableName() default "";

	boolean isDbIgnore() default false;

	String dbRouteKey() default "";
}
