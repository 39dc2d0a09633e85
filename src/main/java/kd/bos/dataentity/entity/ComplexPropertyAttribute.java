/*
 * Runtime annotation read from getter methods whose value is another entity; every element has a
 * default, so the annotation can be written with no arguments.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个getter为复杂属性
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ComplexPropertyAttribute {
	String name() default "";

	String displayName() default "";

	boolean isDbIgnore() default false;

	/** Name of the property holding the referenced entity's id. */
	String refIdPropName() default "";
}
